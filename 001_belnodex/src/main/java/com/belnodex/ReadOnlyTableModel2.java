package com.belnodex;

import javax.swing.table.DefaultTableModel;

/**
 * Same read-only table model as ReadOnlyTableModel.
 */
class ReadOnlyTableModel2 extends DefaultTableModel {
        final Main.MainWindow window;
        ReadOnlyTableModel2(Main.MainWindow window, Object[] columnNames, int rowCount) {
            super(columnNames, rowCount);
            this.window = window;
        }
        @Override public boolean isCellEditable(int r, int c) { return false; }
    }
