/*
 * Read-only Swing table model that shows one FileStats per row across ten fixed columns, with
 * headers taken from COLUMNS. setRows swaps in a new list and fires a full data-change event so an
 * attached JTable reloads everything. getValueAt maps each column index to one getter, and
 * getRowAt lets callers fetch the record behind a row.
 */
package com.velterex.gui;

import com.velterex.model.FileStats;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modèle de table pour les statistiques détaillées fichier par fichier :
 * total, code, commentaires, vides, classes, méthodes, complexité,
 * % commentaires.
 */
public class FileStatsTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {
            "Fichier", "Langage", "Lignes totales", "Code", "Commentaires",
            "Vides", "Classes", "Méthodes", "Complexité", "% Commentaires"
    };

    /**
     * Starts empty so the table shows no rows before setRows; setRows keeps the list it is given
     * rather than a copy.
     */
    private List<FileStats> rows = new ArrayList<>();

    public void setRows(List<FileStats> rows) {
        this.rows = rows;
        fireTableDataChanged();
    }

    /**
     * The index is a model row index; an index outside the list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public FileStats getRowAt(int index) {
        return rows.get(index);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Columns 2 to 8 are declared Integer so JTable picks its number renderer; column 9 is a
        // String because getValueAt returns it already formatted.
        switch (columnIndex) {
            case 0: case 1: return String.class;
            case 9: return String.class; // % déjà formaté
            default: return Integer.class;
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        FileStats f = rows.get(rowIndex);
        switch (columnIndex) {
            case 0: return f.getFilePath();
            case 1: return f.getLanguage();
            case 2: return f.getTotalLines();
            case 3: return f.getCodeLines();
            case 4: return f.getCommentLines();
            case 5: return f.getBlankLines();
            case 6: return f.getClassCount();
            case 7: return f.getMethodCount();
            case 8: return f.getComplexity();
            // Affichage direct avec l'unité (pourcentage).
            case 9: return String.format("%.1f %%", f.getCommentRatioPercent());
            // Any column index outside 0 to 9 yields an empty string.
            default: return "";
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
