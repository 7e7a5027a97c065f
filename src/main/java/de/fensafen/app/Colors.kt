package de.fensafen.app

/** Farben für Events. */
val EVENT_COLORS = listOf(
    0xFF1E88E5, // Blau
    0xFF43A047, // Grün
    0xFFE53935, // Rot
    0xFFFB8C00, // Orange
    0xFF8E24AA, // Lila
    0xFF00ACC1, // Cyan
    0xFFD81B60, // Pink
    0xFF6D4C41, // Braun
    0xFF546E7A, // Blaugrau
    0xFFFDD835, // Gelb
)
