/*
 * One global mutable switch, enabled by default, readable and settable anywhere.
 */
package photo.translate.core.translation

object FeatureFlags {
    var enabled = true
}
