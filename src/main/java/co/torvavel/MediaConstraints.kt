/*
 * Video constraints as JSON, where each property wraps its value as {"exact": v} or {"ideal": v}
 * and null ones are left out, for example {"video":{"width":{"ideal":1280}}}; facing modes are
 * written by name.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class MediaConstraints(val video: VideoConstraints? = null)

@Serializable
data class VideoConstraints(
    val deviceId: ExactConstraint<String>? = null,
    val facingMode: IdealConstraint<FacingMode>? = null,
    val width: IdealConstraint<Int>? = null,
    val height: IdealConstraint<Int>? = null,
    val frameRate: IdealConstraint<Double>? = null
)

@Serializable
data class ExactConstraint<T>(val exact: T)

@Serializable
data class IdealConstraint<T>(val ideal: T? = null)

enum class FacingMode { user, environment }
