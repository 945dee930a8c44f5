/*
 * Bundles the settings with the records, held as strings, into one unit for export.
 */
package net.zalsalio.trafficmeter.classes;

import java.util.List;

public class ExportData{
    public Settings settings;
    public List<String> records;
}
