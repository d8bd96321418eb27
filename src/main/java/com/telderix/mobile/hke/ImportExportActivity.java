package com.telderix.mobile.hke;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import storage.PortfolioDatabase;

/**
 * Backs the database up into a text file, one line per record (PortfolioDatabase.backup), and
 * restores it from such a file (PortfolioDatabase.restore). The file is named in the text field.
 */
public class ImportExportActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText fileText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitle(R.string.title_backup);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fileText = findViewById(R.id.import_export_file);
        fileText.setText(new File(getExternalFilesDir(null), "hke_backup.txt").getPath());
        statusText = findViewById(R.id.import_export_status);
        findViewById(R.id.import_export_backup).setOnClickListener(this);
        findViewById(R.id.import_export_restore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        File file = new File(fileText.getText().toString().trim());
        PortfolioDatabase db = new PortfolioDatabase(this);
        db.open();
        try {
            if (view.getId() == R.id.import_export_backup) {
                List<String> lines = db.backup();
                Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
                // The first line is the header, not a record.
                statusText.setText(getString(R.string.backup_done, lines.size() - 1, file.getPath()));
            } else {
                int count = db.restore(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
                // -1 means the file did not parse and nothing was changed.
                statusText.setText(count < 0 ? getString(R.string.restore_failed) : getString(R.string.restore_done, count));
                // Restored watch lists show on the main screen when it resumes.
                if (count > 0) MyApplication.pendingSync = true;
            }
        } catch (IOException e) {
            statusText.setText(getString(R.string.file_failed, e.getMessage()));
        } finally {
            db.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
