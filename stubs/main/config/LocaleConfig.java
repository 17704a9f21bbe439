/* Stand-in for an obfuscated AppCompat locale setting that R/LocaleInitTask.java passes along. */
package config;

public class LocaleConfig {
}
