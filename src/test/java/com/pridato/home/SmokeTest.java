package com.pridato.home;

import android.content.Intent;

import com.pridato.home.main.Main2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Main2Activity a = Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("STARTED " + a);
    }
}
