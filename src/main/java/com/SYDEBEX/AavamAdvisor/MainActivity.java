package com.SYDEBEX.AavamAdvisor;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.apache.cordova.dialogs.BackgroundServices;
import org.apache.cordova.dialogs.DebugLogger;

import serialreader.MyService;

public class MainActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the tables of Aavam.db, before the services use them
        SQLiteDatabase db = openOrCreateDatabase("Aavam.db", MODE_PRIVATE, null);
        try {
            execSql(db, getAssets().open("schema.sql"));
        } catch (IOException e) {
            DebugLogger.WriteToFile("schema error: " + e.getMessage());
        }
        db.close();
        startService(new Intent(this, BackgroundServices.class));
        // MyService reads the action of the intent that started the app (onNewIntent)
        startService(new Intent(getIntent()).setClass(this, MyService.class));
    }

    /** Runs each statement of a SQL file, the statements ended by ';'. */
    public static void execSql(SQLiteDatabase db, InputStream sql) {
        try (Scanner statements = new Scanner(sql, "UTF-8").useDelimiter(";\\s*")) {
            while (statements.hasNext()) {
                db.execSQL(statements.next());
            }
        }
    }
}
