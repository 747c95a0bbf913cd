/*
 * Keeps one byte array per record store name. write creates the store if needed and adds or
 * replaces record 1; read returns record 1, or null. Every exception is swallowed, so a failed
 * write does nothing and a failed read gives null.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * 记录存储：每个名称的记录库保存一条记录
 */
public final class Storage {
    /**
     * 保存数据
     *
     * @param name String
     * @param data byte[]
     */
    public static void write(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);

            try {
                // The first record added to a new store gets id 1, the id that setRecord and read
                // use afterwards.
                if (rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 读取数据，没有记录时返回null
     *
     * @param name String
     * @return byte[]
     */
    public static byte[] read(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);

            try {
                return (rs.getNumRecords() > 0 ? rs.getRecord(1) : null);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
