package org.callenia.callenia_mobile.data.input

/** How a remote-screen special key is sent: pressed once, or held as a sticky modifier. */
enum class KeyEventType { PRESS, MOD }

/** A remote-screen key: [code] is the key name that ScreenSocket sends in key_down/key_up. */
data class SpecialKey(val code: String, val label: String, val type: KeyEventType = KeyEventType.PRESS)

/** A terminal key: [sequence] goes to the shell as is. */
data class TerminalKey(val label: String, val sequence: String)

val REMOTE_SCREEN_SPECIAL_KEYS: List<SpecialKey> = listOf(
    SpecialKey("Control", "Ctrl", KeyEventType.MOD),
    SpecialKey("Alt", "Alt", KeyEventType.MOD),
    SpecialKey("Shift", "Shift", KeyEventType.MOD),
    SpecialKey("Meta", "Win", KeyEventType.MOD),
    SpecialKey("Escape", "Esc"),
    SpecialKey("Tab", "Tab"),
    SpecialKey("Enter", "Enter"),
    SpecialKey("Backspace", "⌫"),
    SpecialKey("Delete", "Del"),
    SpecialKey("ArrowUp", "↑"),
    SpecialKey("ArrowDown", "↓"),
    SpecialKey("ArrowLeft", "←"),
    SpecialKey("ArrowRight", "→"),
    SpecialKey("Home", "Home"),
    SpecialKey("End", "End"),
    SpecialKey("PageUp", "PgUp"),
    SpecialKey("PageDown", "PgDn"),
    SpecialKey("F5", "F5"),
)

val TERMINAL_SPECIAL_KEYS: List<TerminalKey> = listOf(
    TerminalKey("Esc", "\u001b"),
    TerminalKey("Tab", "\t"),
    TerminalKey("Ctrl+C", "\u0003"),
    TerminalKey("Ctrl+D", "\u0004"),
    TerminalKey("↑", "\u001b[A"),
    TerminalKey("↓", "\u001b[B"),
    TerminalKey("→", "\u001b[C"),
    TerminalKey("←", "\u001b[D"),
)
