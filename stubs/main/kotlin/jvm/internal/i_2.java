/* Stand-in for an obfuscated Kotlin-runtime internal (kotlin.jvm.internal.i_2) that app/ui/TargetHolder.kt names; the app never calls it. */
package kotlin.jvm.internal;

public class i_2 {
}
