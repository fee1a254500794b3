/*
 * Value holder for four results of a merging restore. All fields are final and are stored as
 * given, without null checks.
 */
package unnamed;

import java.util.List;

/**
 * The config a merging restore writes (text), with what SshConfigHelper.runConfigCheck checks
 * it by: the hosts to check, the present config and the hosts always reported.
 */
public final class ImportedConfig {
    public final String text;
    public final List hosts;
    public final String present;
    public final List alwaysReportHosts;

    public ImportedConfig(String text, List hosts, String present, List alwaysReportHosts) {
        this.text = text;
        this.hosts = hosts;
        this.present = present;
        this.alwaysReportHosts = alwaysReportHosts;
    }
}
