/*
 * Keeps four fragments in one container and shows one at a time by hiding the others, so each
 * screen keeps its state while the user switches. After the activity is recreated the fragments
 * are found again by tag, and they are created and added only on a first start. The index into
 * BUTTON_IDS, TAGS and mFragments links each button to its screen, so the three arrays must keep
 * the same order. The search field writes its text into both template fragments on every change.
 */
package com.bratatix.editprint.scalelabel.mylabel;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bratatix.editprint.scalelabel.mylabel.Navigation.CreateTemplateFragment;
import com.bratatix.editprint.scalelabel.mylabel.Navigation.SettingsFragment;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.LocalTemplatesFragment;
import com.bratatix.editprint.scalelabel.mylabel.TemplateSelect.SharedTemplatesFragment;

/**
 * The start screen: the local and shared template lists, the create form and the settings,
 * switched by the bar of four buttons. The search field filters both template lists by name.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int[] BUTTON_IDS = {R.id.buttonNavLocalTemplates, R.id.buttonNavSharedTemplates, R.id.buttonNavCreateTemplate, R.id.buttonNavSettings};
    private static final String[] TAGS = {"local", "shared", "create", "settings"};
    /**
     * Filled in onCreate, either from the fragment manager or with new instances. Slots 0 and 1
     * are cast to the two template fragment types, so those positions are fixed.
     */
    private final Fragment[] mFragments = new Fragment[4];
    private EditText editTextSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editTextSearch = findViewById(R.id.editTextSearch);
        for (int i = 0; i < TAGS.length; i++) {
            mFragments[i] = getSupportFragmentManager().findFragmentByTag(TAGS[i]);
        }
        // A null first slot means no tagged fragments came back, so this is a first start. After
        // recreation the restored fragments are reused, and showScreen is not called here.
        if (mFragments[0] == null) {
            mFragments[0] = new LocalTemplatesFragment();
            mFragments[1] = new SharedTemplatesFragment();
            mFragments[2] = new CreateTemplateFragment();
            mFragments[3] = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < TAGS.length; i++) {
                transaction.add(R.id.fragmentContainer, mFragments[i], TAGS[i]);
            }
            // commitNow adds the fragments synchronously, so showScreen can show and hide them in
            // the very next step.
            transaction.commitNow();
            showScreen(0);
        }
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LocalTemplatesFragment local = (LocalTemplatesFragment) mFragments[0];
                SharedTemplatesFragment shared = (SharedTemplatesFragment) mFragments[1];
                // Both keywords are set before either list is refreshed, so the two lists stay in
                // step on each keystroke.
                local.templateFilterKeyWord = s.toString();
                shared.templateFilterKeyWord = s.toString();
                local.clickCurrentTemplateCategory();
                shared.clickCurrentTemplateCategory();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void showScreen(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mFragments.length; i++) {
            if (i == index) {
                transaction.show(mFragments[i]);
            } else {
                transaction.hide(mFragments[i]);
            }
            findViewById(BUTTON_IDS[i]).setSelected(i == index);
        }
        transaction.commitNow();
        // Only indices 0 and 1, the two template lists, keep the search field. For example, index
        // 2 gives 2 < 2 as false and hides it.
        editTextSearch.setVisibility(index < 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // An id that is not in BUTTON_IDS matches nothing and leaves the current screen
            // unchanged.
            if (v.getId() == BUTTON_IDS[i]) showScreen(i);
        }
    }
}
