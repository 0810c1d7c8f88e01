package jeus.util.logging.message;

import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the application server's API: gives the codes of the message catalogs and keeps
 * their texts.
 */
public class ErrorMsgManager {
    private static final Map<Integer, String> messages = new HashMap<>();
    private static int nextCode = 1;

    /**
     * Gives every _NNN field of the catalog a code of its own and registers its _NNN_MSG text,
     * tagged with the catalog's moduleName and the number.
     */
    public static synchronized void init(Class<?> catalog) {
        try {
            String moduleName = (String) catalog.getField("moduleName").get(null);
            for (Field field : catalog.getFields()) {
                if (field.getName().matches("_\\d+")) {
                    int code = nextCode++;
                    field.setInt(null, code);
                    String text = (String) catalog.getField(field.getName() + "_MSG").get(null);
                    messages.put(code, "[" + moduleName + "-" + field.getName().substring(1) + "] " + text);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Broken message catalog " + catalog.getName(), e);
        }
    }

    public static synchronized String getMessage(int code, Object... args) {
        return MessageFormat.format(messages.get(code), args);
    }
}
