/* Stand-in for an obfuscated AndroidX fragment-host internal (androidx.fragment.app.C_2) that app/ui/TargetHolder.kt names; the app never calls it. */
package androidx.fragment.app;

public class C_2 {
}
