/* Stand-in for an obfuscated parsed activity result whose message R/ActivityResultTask.java delivers. */
package parsing;

public class BundleMessageParser {
    public Object message;
}
