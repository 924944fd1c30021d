/*
 * Parses bytes into any generated protobuf message class by looking up its parseFrom through
 * reflection.
 */
package app.net;

public class ProtoParser {

    /**
     * Calls the message class's own static parseFrom(byte[]).
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(Class<T> type, byte[] bytes) throws java.io.IOException {
        try {
            return (T) type.getMethod("parseFrom", byte[].class).invoke(null, (Object) bytes);
        } catch (ReflectiveOperationException e) {
            // A parse error thrown inside parseFrom arrives wrapped in InvocationTargetException,
            // so its cause is unwrapped and rethrown as an IOException.
            throw new java.io.IOException(e.getCause() == null ? e : e.getCause());
        }
    }
}
