package com.renrora.util;

import java.util.List;

/** Prints rows as a plain text table, each column padded to its widest cell. */
public final class TablePrinter {

    private TablePrinter() {}

    public static void print(List<String> headers, List<List<String>> rows) {
        int[] widths = new int[headers.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = headers.get(i).length();
            for (List<String> row : rows) {
                widths[i] = Math.max(widths[i], String.valueOf(row.get(i)).length());
            }
        }
        printRow(headers, widths);
        StringBuilder rule = new StringBuilder();
        for (int width : widths) {
            rule.append("-".repeat(width)).append("  ");
        }
        System.out.println(rule.toString().stripTrailing());
        if (rows.isEmpty()) {
            System.out.println("(nothing to show)");
        }
        for (List<String> row : rows) {
            printRow(row, widths);
        }
    }

    private static void printRow(List<String> cells, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < widths.length; i++) {
            String cell = String.valueOf(cells.get(i));
            line.append(cell).append(" ".repeat(widths[i] - cell.length() + 2));
        }
        System.out.println(line.toString().stripTrailing());
    }
}
