/*
 * Hosts three tabbed pages for one event (a before/after view, an insights view and a list of
 * occasions) and routes the action bar's share and help items to them. The event id, label and
 * color arrive as arguments through newInstance and are read in onCreate. The pager adapter hands
 * them to each child page as it builds that page. currentTab records the selected page and is
 * updated by the page-change listener and after view state is restored; it decides whether the
 * help item is visible and whether the help dialog opens. The pager adapter tracks the primary
 * page so that sharing reaches the page on screen.
 */
package insights;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import info.cyvatix.cyvatix.Insights.Event.InsightsEventActivity;
import info.cyvatix.cyvatix.R;

public class InsightsEventFragment extends Fragment {

    private int eventId;
    private String label;
    private String color;
    private ViewPager viewPager;
    private EventPagerAdapter pagerAdapter;
    private MenuItem helpMenuItem;

    /**
     * Index of the selected page, from 0 to 2. Page 1 is the only page that offers help.
     */
    private int currentTab = 0;

    public InsightsEventFragment() {
        // Required empty public constructor
    }

    /**
     * Values are passed as arguments so they survive fragment re-creation. The keys must match
     * those read in onCreate.
     */
    public static InsightsEventFragment newInstance(int eventId, String label, String color) {
        InsightsEventFragment fragment = new InsightsEventFragment();
        Bundle args = new Bundle();
        args.putInt("id", eventId);
        args.putString("label", label);
        args.putString("color", color);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * helpMenuItem is null until onCreateOptionsMenu runs. The resulting exception is caught and
     * logged, so a page change before the menu exists only updates currentTab.
     */
    private void updateCurrentTab(int position) {
        currentTab = position;
        if (position == 1) {
            try {
                helpMenuItem.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                helpMenuItem.setVisible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the pager adapter with a fresh one and reselects the recorded page. viewPager must
     * already have been set by onCreateView.
     */
    public void setupPager() {
        pagerAdapter = new EventPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentTab);
    }

    public void shareCurrentPage() {
        if (viewPager != null && pagerAdapter != null) {
            // This is the adapter's primary page, or null before the pager has chosen one. Pages
            // of other types are ignored.
            var fragment = pagerAdapter.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof BeforeAfterFragment) {
                    ((BeforeAfterFragment) fragment).share();
                } else if (fragment instanceof OccasionsFragment) {
                    ((OccasionsFragment) fragment).share();
                } else if (fragment instanceof InsightsFragment) {
                    ((InsightsFragment) fragment).share();
                }
            }
        }
    }

    public void showHelpDialog() {
        if (viewPager != null && pagerAdapter != null) {
            // Help exists only for page 1; on any other page the call does nothing.
            if (currentTab == 1) {
                TypedValue colorTypedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(R.attr.colorSurface, colorTypedValue, true);

                // The theme attribute is resolved to a resource id and the color is read from that
                // id, so the attribute must point at a color resource.
                final int colorBackground = getContext().getColor(colorTypedValue.resourceId);

                colorTypedValue = new TypedValue();
                getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, colorTypedValue, true);

                // The alpha byte is masked off so the color formats as six hex digits for CSS. For
                // example, 0xDE1F1F1F becomes "#1F1F1F".
                final int colorText = getContext().getColor(colorTypedValue.resourceId) & 0x00ffffff;
                final String hexColorText = String.format("#%06X", colorText);

                final WebView webView = new WebView(getContext());
                WebSettings webSettings = webView.getSettings();
                webSettings.setTextZoom(80);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                // JavaScript is enabled so that the page-finished callback can restyle the body
                // text.
                webSettings.setJavaScriptEnabled(true);

                webView.loadUrl("file:///android_res/raw/help_insights_event_ba_additional.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Once the help page has loaded, its body text takes the theme's primary
                        // text color so it stays readable on the themed background set below.
                        webView.evaluateJavascript(String.format("document.body.style.setProperty(\"color\", \"%s\");", hexColorText), null);
                    }
                });
                webView.setBackgroundColor(colorBackground);

                new AlertDialog.Builder(getContext())
                        .setView(webView)
                        .setPositiveButton(R.string.close, null)
                        .create().show();
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            eventId = getArguments().getInt("id");
            label = getArguments().getString("label");
            color = getArguments().getString("color");
        }

        // Without this, onCreateOptionsMenu is not called and the help and share items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_insights_event, menu);
        helpMenuItem = menu.findItem(R.id.help);
        // Shown only while the recorded tab is page 1. updateCurrentTab keeps it in step
        // afterwards.
        helpMenuItem.setVisible(currentTab == 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_insights_event_nexus, container, false);

        viewPager = view.findViewById(R.id.vp_insights_event);

        // Using the child fragment manager ties the pages to this fragment's lifecycle.
        pagerAdapter = new EventPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        // The page change listener is added after this call. An initial selection therefore does
        // not call updateCurrentTab; onViewStateRestored records the restored page instead.
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = view.findViewById(R.id.tl_insights_event);
        // Tab titles are taken from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        updateCurrentTab(viewPager.getCurrentItem());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.help:
                showHelpDialog();
                // Returns false, so the selection is not marked as consumed even though it was
                // handled.
                return false;
            case R.id.share:
                shareCurrentPage();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the three pages on demand and remembers which one is primary.
     */
    private class EventPagerAdapter extends FragmentPagerAdapter {

        private Fragment currentFragment;

        public EventPagerAdapter(@NonNull FragmentManager fm) {
            // With this behavior only the page on screen is resumed, while the other pages stay
            // started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            // This count must match the cases in getItem and the length of the page title array.
            return 3;
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            String[] pageTitles = getResources().getStringArray(R.array.page_titles_insights_event);

            // position indexes the title array directly, so an array with fewer than three titles
            // throws ArrayIndexOutOfBoundsException.
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager holds no page for this position yet. Existing
            // pages are reused, so their arguments are captured when they are first created.
            switch (position) {
                case 0:
                    return BeforeAfterFragment.newInstance(eventId, label, color);
                case 1:
                    return new InsightsFragment(eventId);
                case 2:
                    return OccasionsFragment.newInstance(eventId);
                default:
                    return null;
            }
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The pager calls this repeatedly, and the stored reference changes only when a
            // different page becomes primary.
            if (getCurrentFragment() != object) {
                currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((InsightsEventActivity) getActivity()).setActionBarTitle(label);
    }
}
