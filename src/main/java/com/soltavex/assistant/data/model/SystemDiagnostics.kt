package com.soltavex.assistant.data.model

/**
 * Snapshot of the device's battery, storage, memory and torch.
 */
data class SystemDiagnostics(
    val batteryPercent: Int,
    val isCharging: Boolean,
    val availableStorageMb: Long,
    val totalStorageMb: Long,
    val availableRamMb: Long,
    val isFlashlightOn: Boolean
)
