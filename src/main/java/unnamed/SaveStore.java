/*
 * Key/value text saved in a record store. Each store holds one record: a count, then that many
 * key and value strings (DataOutputStream UTF). open reads the record, creating an empty store when
 * none exists; put replaces a key's value in memory; close writes the record back and closes the
 * store, also when the write fails. getString and getInt read the values of the store opened
 * last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private static Hashtable last = new Hashtable();
    private RecordStore store;
    private Hashtable values;

    public final void open(String name) throws Exception {
        this.store = RecordStore.openRecordStore(name, true);
        this.values = new Hashtable();
        if (this.store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
            for (int count = in.readInt(); count > 0; --count) {
                String key = in.readUTF();
                this.values.put(key, in.readUTF());
            }
        }
        last = this.values;
    }

    public final void put(String key, String value) {
        this.values.put(key, value);
    }

    public final void close() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(this.values.size());
        for (Enumeration keys = this.values.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) this.values.get(key));
        }
        byte[] data = bytes.toByteArray();
        try {
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, data, 0, data.length);
            } else {
                this.store.addRecord(data, 0, data.length);
            }
        } finally {
            this.store.closeRecordStore();
        }
    }

    public static String getString(String key) {
        return (String) last.get(key);
    }

    public static int getInt(String key, int def) {
        String value = getString(key);
        if (value == null) {
            return def;
        }
        return Integer.parseInt(value);
    }
}
