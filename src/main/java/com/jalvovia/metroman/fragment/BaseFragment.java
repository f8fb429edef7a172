package com.jalvovia.metroman.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvovia.sitongbada.R;

import app.util.DialogUtils;

import java.util.List;

/**
 * Base of every screen. Screens stack in the container they were added to: a pushed screen hides
 * the one below it, and popping shows that one again.
 */
public class BaseFragment extends Fragment {

    protected AppCompatActivity activity;

    private AlertDialog progressDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Every host activity must be an AppCompatActivity, or this cast fails.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs again each time the view is recreated, not once per fragment.
        onLazyInitView(savedInstanceState);
    }

    /**
     * Runs once the view is made and bound.
     */
    public void onLazyInitView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only show and hide transactions call this. A screen shown by popFragment gets onVisible,
        // but a first display does not.
        if (!hidden)
            onVisible();
    }

    /**
     * Runs when the screen shows again after the screen above it was popped.
     */
    public void onVisible() {
    }

    // Toolbar (layout view_toolbar)

    /**
     * Back arrow only.
     */
    protected void setupToolbar(View view) {
        setupToolbar(view, true, null);
    }

    protected void setupToolbar(View view, boolean back, CharSequence title) {
        setupToolbar(view, back, title, null, null);
    }

    /**
     * The button shows only with a text; its clicks go to listener with the id toolbar_button.
     */
    protected void setupToolbar(View view, boolean back, CharSequence title, String buttonText, View.OnClickListener listener) {
        ImageButton backButton = view.findViewById(R.id.toolbar_back);
        backButton.setVisibility(back ? View.VISIBLE : View.GONE);
        // Goes through the activity, so the top screen's onBackPressed decides, the same as the
        // back key.
        backButton.setOnClickListener(v -> activity.onBackPressed());

        TextView titleView = view.findViewById(R.id.toolbar_title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);

        Button button = view.findViewById(R.id.toolbar_button);
        // The text and listener are applied even when the button is hidden. A null listener clears
        // an earlier one.
        button.setVisibility(buttonText != null ? View.VISIBLE : View.GONE);
        button.setText(buttonText);
        button.setOnClickListener(listener);

        // Hidden here. The search overload below calls this first and then shows it again.
        SearchView searchView = view.findViewById(R.id.toolbar_search);
        searchView.setVisibility(View.GONE);
    }

    /**
     * The search field in place of the title, for the search screens.
     */
    protected void setupToolbar(View view, String hint, SearchView.OnQueryTextListener queryListener) {
        // Resets the toolbar with no back arrow and no button, then swaps the title for the search
        // field.
        setupToolbar(view, false, null);
        view.findViewById(R.id.toolbar_title).setVisibility(View.GONE);

        SearchView searchView = view.findViewById(R.id.toolbar_search);
        searchView.setVisibility(View.VISIBLE);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint(hint);
        searchView.setOnQueryTextListener(queryListener);
    }

    // Messages and progress; callable from any thread

    protected void showMessage(String message) {
        // Posted to the UI thread, so callers on worker threads are allowed. The toast appears
        // later.
        activity.runOnUiThread(() -> DialogUtils.showToast(activity, message));
    }

    protected void showProgress(String message) {
        activity.runOnUiThread(() -> {
            // The field keeps only the latest dialog, so each showProgress needs one hideProgress
            // before the next.
            progressDialog = DialogUtils.createDialogBuilder(activity, null, message)
                    .setCancelable(false)
                    .show();
        });
    }

    protected void updateProgress(String message) {
        activity.runOnUiThread(() -> {
            // An update after hideProgress finds no dialog and does nothing.
            if (progressDialog != null)
                progressDialog.setMessage(message);
        });
    }

    protected void hideProgress() {
        activity.runOnUiThread(() -> {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Cleared on the UI thread, so updates and hides posted after this see no dialog.
            progressDialog = null;
        });
    }

    // Screen stack

    /**
     * The screen under this one in the same container, or null for the bottom one.
     */
    private Fragment getFragmentBelow() {
        List<Fragment> fragments = requireFragmentManager().getFragments();
        // getFragments lists fragments in the order they were added. Walking back and matching the
        // container id finds the screen pushed under this one and skips other containers. If this
        // is not in the list, the loop starts below 0 and returns null.
        for (int i = fragments.indexOf(this) - 1; i >= 0; i--) {
            if (fragments.get(i).getId() == getId())
                return fragments.get(i);
        }
        return null;
    }

    /**
     * Shows fragment over this screen; back returns here.
     */
    public void pushFragment(Fragment fragment) {
        // hide, not remove, keeps the screen below and its view. Nothing goes on the fragment back
        // stack; back works through getFragmentBelow.
        requireFragmentManager().beginTransaction()
                .hide(this)
                .add(getId(), fragment)
                .commit();
    }

    /**
     * Puts fragment in this screen's place; back skips this screen.
     */
    public void replaceFragment(Fragment fragment) {
        // The new screen takes this one's place, so getFragmentBelow from it finds the screen that
        // was under this one.
        requireFragmentManager().beginTransaction()
                .remove(this)
                .add(getId(), fragment)
                .commit();
    }

    public void popFragment() {
        // The screen below is shown in the same transaction, which calls its onVisible.
        FragmentTransaction transaction = requireFragmentManager().beginTransaction().remove(this);
        Fragment below = getFragmentBelow();
        if (below != null)
            transaction.show(below);
        transaction.commit();
    }

    // Back key

    /**
     * The activity hands the back key to the top screen here; true when it was handled.
     */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    /**
     * Pops this screen, or leaves the bottom one of a tab to handleRootBackPressed.
     */
    public boolean handleBackPressed() {
        // The bottom screen of a tab is never popped, so the container always keeps one screen.
        if (getFragmentBelow() == null)
            return handleRootBackPressed();
        popFragment();
        return true;
    }

    /**
     * Not handled, so the activity closes as usual.
     */
    public boolean handleRootBackPressed() {
        return false;
    }

    // Keyboard

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireView throws once the view is gone, so call this only while the view exists.
        imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
    }

    /**
     * Hides the keyboard when the user starts to drag a list.
     */
    protected RecyclerView.OnScrollListener createScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Only a drag by the user hides the keyboard. Scrolling from code or a settling
                // fling does not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    hideKeyboard();
            }
        };
    }
}
