/*
 * DefaultTableModel in which every cell refuses editing. Rows change only through model calls such
 * as addRow, never through user edits in the table.
 */
package com.belnodex;

import javax.swing.table.DefaultTableModel;

class ReadOnlyTableModel extends DefaultTableModel {
        final Main.MainWindow window;
        ReadOnlyTableModel(Main.MainWindow window, Object[] columnNames, int rowCount) {
            super(columnNames, rowCount);
            this.window = window;
        }
        @Override public boolean isCellEditable(int r, int c) { return false; }
    }
