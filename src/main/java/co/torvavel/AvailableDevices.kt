/*
 * Serializable lists of camera, microphone and speaker devices, each entry carrying id, group,
 * kind and label strings.
 */
package co.torvavel

import kotlinx.serialization.Serializable

@Serializable
data class AvailableDevices(
    val camera: List<MediaDeviceInfo>,
    val microphone: List<MediaDeviceInfo>,
    val speaker: List<MediaDeviceInfo>
)

@Serializable
data class MediaDeviceInfo(val deviceId: String, val groupId: String, val kind: String, val label: String)
