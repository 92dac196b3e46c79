// A stand-in for the platform's TX.
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        TXHandle current = TXHandle.current();
        return current == null ? new TXHandle(null) : new TXHandle(current);
    }

    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
