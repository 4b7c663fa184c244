/*
 * Main menu whose buttons each open one screen through abrir with a plain intent and no extras, so
 * every screen opened from here works on the stored user's own data.
 */
package com.jalvatra.android.controlmed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvatra.android.controlmed.data.UserPreferences;

/**
 * Main menu. With no stored user it opens RegistroActivity first.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            getSupportActionBar().hide();
        } catch (NullPointerException e) {
        }

        // isEmpty is true while no user ID is stored; the menu stays underneath, so a finished
        // registration lands back here.
        if (new UserPreferences(this).isEmpty())
            abrir(RegistroActivity.class);
    }

    public void misControles(View v) {
        abrir(MisControlesActivity.class);
    }

    public void miEquipo(View v) {
        abrir(IntegrantesMiEquipoActivity.class);
    }

    public void soyParteDe(View v) {
        abrir(SoyParteDeActivity.class);
    }

    public void noticias(View v) {
        abrir(NoticiasActivity.class);
    }

    public void notificaciones(View v) {
        abrir(NotificacionesActivity.class);
    }

    /**
     * The profile reuses RegistroActivity, which loads and updates the data instead of registering
     * once a user is stored.
     */
    public void perfil(View v) {
        abrir(RegistroActivity.class);
    }

    private void abrir(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }
}
