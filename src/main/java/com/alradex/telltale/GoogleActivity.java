package com.alradex.telltale;

import android.os.Bundle;

import com.alradex.fables100.CacheLaunchActivity;
import com.alradex.fables100.DisplayCadence;
import com.alradex.fables100.SaveStorage;

import org.libsdl.app.SDLActivity;

/**
 * Hosts the native engine on the start that CacheLaunchActivity reserved, with the OBB names it
 * selected, and keeps DisplayCadence attached while the activity lives.
 */
public class GoogleActivity extends SDLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Takes the reserved start before the engine starts; destroying the activity releases it.
        SaveStorage.setGameActive(true);
        super.onCreate(savedInstanceState);
        DisplayCadence.attach(this);
    }

    @Override
    protected String[] getArguments() {
        return new String[] {
            CacheLaunchActivity.selectedObbName(this, true),
            CacheLaunchActivity.selectedObbName(this, false)
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        DisplayCadence.resume(this);
    }

    @Override
    protected void onDestroy() {
        DisplayCadence.detach(this);
        SaveStorage.setGameActive(false);
        super.onDestroy();
    }
}
