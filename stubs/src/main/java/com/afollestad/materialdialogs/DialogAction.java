// Stand-in for com.afollestad.materialdialogs.DialogAction (material-dialogs library, not served here).
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
