/*
 * Enumerates keyboard macros; each constant pairs a lowercase snake_case wire string with a
 * display label, some labels in Portuguese describing the shortcut's effect.
 */
package org.callenia.callenia_mobile.data.model

enum class MacroAction(val wireValue: String, val label: String) {
    CTRL_ALT_DEL("ctrl_alt_del", "Ctrl+Alt+Del"),
    ALT_TAB("alt_tab", "Alt+Tab"),
    WIN_D("win_d", "Mostrar área de trabalho"),
    WIN_E("win_e", "Explorador de arquivos"),
    CTRL_SHIFT_ESC("ctrl_shift_esc", "Gerenciador de tarefas"),
    LOCK("lock", "Bloquear tela"),
    SELECT_ALL("select_all", "Selecionar tudo"),
    COPY("copy", "Copiar"),
    PASTE("paste", "Colar"),
}
