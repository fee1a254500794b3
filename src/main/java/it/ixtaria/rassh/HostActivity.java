package it.ixtaria.rassh;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import unnamed.IoUtils;
import unnamed.BackgroundTask;
import unnamed.HostSettings;
import unnamed.ConfigCheckJob;
import unnamed.HostSpec;
import unnamed.HostOptions;
import unnamed.Pair;
import unnamed.HostOption;
import unnamed.SpinnerSelectionListener;
import unnamed.SshConfig;
import unnamed.SshConfigHelper;
import unnamed.SshConfigUtils;
import unnamed.Vault;
import unnamed.VaultPaths;

/**
 * Adds a host (no extra) or edits the one named by the HOST extra. Saving checks the new config
 * with "ssh -G" first and writes it only when ssh accepts it.
 */
public final class HostActivity extends Activity {
    public static final String EXTRA_HOST = "it.ixtaria.rassh.HOST";

    public VaultPaths paths;
    public boolean busy;
    public CheckBox only;
    public final ArrayList<List<String>> choiceLists = new ArrayList<>();
    public final ArrayList<Spinner> spinners = new ArrayList<>();
    public String oldAlias;
    public EditText alias;
    public EditText hostName;
    public EditText user;
    public EditText port;
    public EditText other;
    public Spinner identity;
    /** Identity spinner entries after the default one: key names, or a path kept as written. */
    public final ArrayList<String> identities = new ArrayList<>();
    public HostSettings original;

    /** Groups keywords as ssh compares them, without case. */
    public static Object groupKey(String keyword) {
        return keyword.toLowerCase(Locale.ROOT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = new VaultPaths(this);
        setContentView(R.layout.activity_host);
        alias = findViewById(R.id.alias);
        hostName = findViewById(R.id.host_name);
        user = findViewById(R.id.user);
        port = findViewById(R.id.port);
        other = findViewById(R.id.other);
        identity = findViewById(R.id.identity);
        only = findViewById(R.id.identities_only);
        oldAlias = getIntent().getStringExtra(EXTRA_HOST);
        setTitle(oldAlias == null ? R.string.add_host : R.string.edit_host);
        String configText = "";
        try {
            configText = paths.readConfig();
        } catch (IOException e) {
            SshConfigUtils.showToast(this, getString(R.string.config_failed, e.getMessage()));
        }
        if (oldAlias != null) {
            original = SshConfigUtils.parseConfig(configText).findHost(oldAlias);
        }
        HostSettings entry = original;
        List<String> rest = new ArrayList<>();
        if (entry != null) {
            alias.setText(entry.name);
            hostName.setText(entry.hostName);
            user.setText(entry.user);
            port.setText(entry.port);
            for (Object line : entry.other) {
                rest.add((String) line);
            }
        }
        fillIdentities(entry != null ? entry.identityFile : "");
        boolean identitiesOnly = false;
        for (int i = rest.size() - 1; i >= 0; i--) {
            if (SshConfigUtils.isIdentitiesOnly(rest.get(i))) {
                identitiesOnly = true;
                rest.remove(i);
            }
        }
        only.setChecked(identitiesOnly);
        only.setEnabled(identity.getSelectedItemPosition() > 0);
        SpinnerSelectionListener identityListener = new SpinnerSelectionListener((byte) 0);
        identityListener.target = this;
        identity.setOnItemSelectedListener(identityListener);
        LinearLayout options = findViewById(R.id.options);
        for (Object item : HostOptions.keys) {
            HostOption option = (HostOption) item;
            ArrayList<String> values = new ArrayList<>();
            values.add(getString(R.string.choice_default));
            for (Object choice : option.choices) {
                values.add((String) choice);
            }
            Spinner spinner = new Spinner(this);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // A line of the block that sets this option selects its value and leaves the others.
            for (int i = 0; i < rest.size(); i++) {
                Pair pair = SshConfigUtils.parseKeyValue(rest.get(i));
                if (pair != null && HostOptions.find((String) pair.first) == option) {
                    int position = option.choices.indexOf(SshConfigUtils.getArgValue((String) pair.second).toLowerCase(Locale.ROOT));
                    if (position >= 0) {
                        spinner.setSelection(position + 1);
                        rest.remove(i);
                    }
                    break;
                }
            }
            TextView label = new TextView(this);
            label.setText(option.keyword);
            options.addView(label, options.indexOfChild(other));
            options.addView(spinner, options.indexOfChild(other));
            choiceLists.add(values);
            spinners.add(spinner);
        }
        other.setText(String.join("\n", rest));
        // The defaults ssh reports for this host fill the spinners' first entries.
        BackgroundTask defaults = new BackgroundTask((byte) 5);
        defaults.first = this;
        defaults.second = configText;
        defaults.third = oldAlias != null ? oldAlias : "unlisted.invalid";
        IoUtils.startThread("ssh-defaults", defaults, 23);
    }

    /** Lists the keys of the key folder and the vault; the host's own identity is selected. */
    private void fillIdentities(String current) {
        TreeSet<String> names = new TreeSet<>();
        String[] files = paths.keyDir.list();
        if (files != null) {
            for (String name : files) {
                if (!name.endsWith(".pub") && new File(paths.keyDir, name).isFile()) {
                    names.add(name);
                }
            }
        }
        try {
            names.addAll(new Vault(paths).listKeyNames());
        } catch (RuntimeException e) {
            // An unreadable vault offers no names; the key folder's keys are still listed.
        }
        identities.addAll(names);
        int selected = 0;
        if (!current.isEmpty()) {
            File file = new File(current);
            boolean inKeyDir = paths.keyDir.equals(file.getParentFile());
            int index = inKeyDir ? identities.indexOf(file.getName()) : -1;
            if (index < 0) {
                identities.add(current);
                index = identities.size() - 1;
            }
            selected = index + 1;
        }
        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.identity_default));
        labels.addAll(identities);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        identity.setAdapter(adapter);
        identity.setSelection(selected);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static boolean looksLikeOption(String value) {
        return ((Pattern) SshConfig.HOST_OPTION_PATTERN.value).matcher(value).find();
    }

    /** Builds the new config from the fields and has it checked off the UI thread. */
    public final void save() {
        if (busy) {
            return;
        }
        String name = alias.getText().toString().trim();
        String host = hostName.getText().toString().trim();
        String login = user.getText().toString().trim();
        String portText = port.getText().toString().trim();
        if (name.isEmpty() || !SshConfig.isPlainHostName(name) || looksLikeOption(name)) {
            alias.setError(getString(R.string.invalid_alias));
            return;
        }
        if (looksLikeOption(host)) {
            hostName.setError(getString(R.string.invalid_value));
            return;
        }
        if (looksLikeOption(login)) {
            user.setError(getString(R.string.invalid_value));
            return;
        }
        String baseline;
        try {
            baseline = paths.readConfig();
        } catch (IOException e) {
            SshConfigUtils.showToast(this, getString(R.string.config_failed, e.getMessage()));
            return;
        }
        SshConfig config = SshConfigUtils.parseConfig(baseline);
        if (config.matchesHostAlias(name, oldAlias)) {
            alias.setError(getString(R.string.alias_exists, name));
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        for (int i = 0; i < spinners.size(); i++) {
            int position = spinners.get(i).getSelectedItemPosition();
            if (position > 0) {
                lines.add(HostOptions.keys.get(i).keyword + " " + choiceLists.get(i).get(position));
            }
        }
        int identityPosition = identity.getSelectedItemPosition();
        String identityFile = "";
        if (identityPosition > 0) {
            String chosen = identities.get(identityPosition - 1);
            identityFile = chosen.indexOf('/') >= 0 ? chosen : new File(paths.keyDir, chosen).getPath();
            if (only.isChecked()) {
                lines.add("IdentitiesOnly yes");
            }
        }
        for (String line : other.getText().toString().split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        List none = Collections.emptyList();
        HostSettings entry = new HostSettings(name, host, login, portText, identityFile,
            original != null ? original.localForwards : none,
            original != null ? original.remoteForwards : none,
            original != null ? original.dynamicForwards : none, lines);
        config.updateHost(oldAlias, entry);
        String newText = config.toString();
        busy = true;
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setSubtitle(R.string.checking);
        }
        ConfigCheckJob check = new ConfigCheckJob();
        check.activity = this;
        check.newConfig = newText;
        check.hostsToCheck = SshConfigHelper.validHostPatterns(SshConfigUtils.parseConfig(newText), List.of(name));
        check.baseline = baseline;
        check.alias = name;
        check.oldAlias = oldAlias != null && !oldAlias.equals(name) ? oldAlias : null;
        IoUtils.startThread("check-config", check, 23);
    }

    /** The check passed: the new config replaces the old one. */
    public final void saveConfig(String baseline, String newText, String oldAlias) {
        try {
            paths.writeConfig(newText);
        } catch (IOException e) {
            SshConfigUtils.showToast(this, getString(R.string.config_failed, e.getMessage()));
            return;
        }
        finish();
    }

    /** Points the ProxyJump hops that named the old alias at the new one, then saves. */
    public final void renameJumps(String baseline, String newText, String oldAlias) {
        String name = alias.getText().toString().trim();
        SshConfig config = SshConfigUtils.parseConfig(newText);
        for (Object block : config.entries) {
            ArrayList items = ((HostSpec) block).items;
            for (int i = 0; i < items.size(); i++) {
                String line = (String) items.get(i);
                Pair pair = SshConfigUtils.parseKeyValue(line);
                if (pair == null || !"proxyjump".equalsIgnoreCase((String) pair.first)) {
                    continue;
                }
                String[] hops = SshConfigUtils.getArgValue((String) pair.second).split(",");
                boolean changed = false;
                for (int j = 0; j < hops.length; j++) {
                    String hop = hops[j];
                    // A hop is [ssh://][user@]host[:port].
                    int at = Math.max(hop.lastIndexOf('@') + 1, hop.startsWith("ssh://") ? 6 : 0);
                    String rest = hop.substring(at);
                    int colon = rest.lastIndexOf(':');
                    String hopHost = colon >= 0 ? rest.substring(0, colon) : rest;
                    if (hopHost.equals(oldAlias)) {
                        hops[j] = hop.substring(0, at) + name + (colon >= 0 ? rest.substring(colon) : "");
                        changed = true;
                    }
                }
                if (changed) {
                    int indent = 0;
                    while (indent < line.length() && Character.isWhitespace(line.charAt(indent))) {
                        indent++;
                    }
                    items.set(i, line.substring(0, indent) + pair.first + " " + String.join(",", hops));
                }
            }
        }
        saveConfig(baseline, config.toString(), oldAlias);
    }
}
