/*
 * Read-only table model with one LanguageSummary per language row and twelve columns named in
 * COLUMNS. setRows replaces the list and fires a full data-change event. getColumnClass declares
 * Long for counters and Double for ratios and averages so JTable can render them as numbers, and
 * getValueAt returns each cell through one summary getter.
 */
package com.velterex.gui;

import com.velterex.model.LanguageSummary;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modèle de table pour la vue d'ensemble agrégée par langage.
 */
public class LanguageSummaryTableModel extends AbstractTableModel {

    private static final String[] COLUMNS = {
            "Langage", "Fichiers", "Lignes totales", "Code", "Commentaires",
            "Vides", "% Commentaires", "Lignes / fichier", "Classes",
            "Méthodes", "Complexité totale", "Complexité / fichier"
    };

    /**
     * Empty until setRows, which stores the given list itself.
     */
    private List<LanguageSummary> rows = new ArrayList<>();

    public void setRows(List<LanguageSummary> rows) {
        this.rows = rows;
        fireTableDataChanged();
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
        switch (columnIndex) {
            case 0: return String.class;
            // Columns 6, 7 and 11 hold percentages or per-file averages; every other column except
            // 0 is a counter, and getValueAt must return values of the class declared here because
            // the renderer is chosen from it.
            case 6: case 7: case 11: return Double.class; // % et moyennes
            default: return Long.class; // compteurs
        }
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LanguageSummary s = rows.get(rowIndex);
        switch (columnIndex) {
            case 0: return s.getLanguage();
            // The file count is widened to long so column 1 yields a Long, matching the class
            // declared in getColumnClass.
            case 1: return (long) s.getFileCount();
            case 2: return s.getTotalLines();
            case 3: return s.getCodeLines();
            case 4: return s.getCommentLines();
            case 5: return s.getBlankLines();
            case 6: return s.getCommentRatioPercent();
            case 7: return s.getAvgLinesPerFile();
            case 8: return s.getClassCount();
            case 9: return s.getMethodCount();
            case 10: return s.getComplexity();
            case 11: return s.getAvgComplexityPerFile();
            // Any index outside 0 to 11 yields an empty string.
            default: return "";
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }
}
