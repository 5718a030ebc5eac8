/*
 * Shows the channel list as tabbed grids, with the first tab holding every stream and each later
 * tab one category in sorted order. The list comes from the "dataList" extra sent by
 * SplashActivity, or from a Volley JSON request when that extra is missing or empty. Both paths
 * fill allStreams and categories and then call updateCategoryTabs, which rebuilds sortedCategories
 * and notifies the pager adapter. Tab titles, the page count and each page's category all read
 * sortedCategories with an offset of one for the "all" tab, so it must be rebuilt before the
 * adapter is notified. Each page is a StreamListFragment that filters its own copy of the full
 * list, and a D-pad listener on the tab strip moves focus down into the current grid.
 */
package com.norvoro.nextview;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Full stream list in the order received; it is cleared and refilled on each load, and pages
     * only get copies of it, made in createFragment.
     */
    private List<Stream> allStreams = new ArrayList<>();
    /**
     * Distinct category names from the current list, deduplicated by String equality; it has no
     * order, so it is only read by way of sortedCategories.
     */
    private Set<String> categories = new HashSet<>();
    /**
     * Categories in natural String order, so the sort is case-sensitive. Pager position p > 0 maps
     * to index p - 1; for example {"News", "Kids"} becomes ["Kids", "News"], with Kids on tab 1
     * and News on tab 2.
     */
    private List<String> sortedCategories = new ArrayList<>();
    private RequestQueue requestQueue;
    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private View loadingLayout;
    private View contentLayout;
    /**
     * Also used by the tab key listener to work out the fragment tag of the current page.
     */
    private CategoryPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        loadingLayout = findViewById(R.id.loadingLayout);
        contentLayout = findViewById(R.id.contentLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // ActionBarDrawerToggle for the navigation drawer
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();

        // Enable the Home button to open the drawer
        if (getSupportActionBar() != null) {
            // The arrow only opens the drawer because onOptionsItemSelected forwards the click to
            // actionBarDrawerToggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Set up navigation item click listeners
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (item.getItemId() == R.id.nav_item_about) {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                } else if (item.getItemId() == R.id.nav_item_exit) {
                    // Handle Exit option
                    finish(); // Close the activity
                }
                // Runs for every item, matched or not, and returning true marks the item as
                // handled.
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // Check VPN status
        boolean isVpnConnected = VpnUtil.isVpnConnected(this);
        if (isVpnConnected) {
            Toast.makeText(this, "VPN Connected: " + isVpnConnected, Toast.LENGTH_LONG).show();
        }

        // Initialize adapter and TabLayout with ViewPager2
        pagerAdapter = new CategoryPagerAdapter(this);
        // The adapter is attached before any data arrives; with an empty sortedCategories it
        // reports one page, the "all" tab, until updateCategoryTabs notifies it.
        viewPager.setAdapter(pagerAdapter);
        // The mediator labels tabs from the adapter's positions, so titles stay aligned with pages
        // only while both use the same position - 1 offset into sortedCategories.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if (position == 0) {
                tab.setText(R.string.all_categories);
            } else {
                tab.setText(sortedCategories.get(position - 1));
            }
        }).attach();

        tabLayout.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Get the current fragment
                int position = viewPager.getCurrentItem();
                // FragmentStateAdapter adds each page under "f" + its item id
                String tag = "f" + pagerAdapter.getItemId(position);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

                if (fragment instanceof StreamListFragment) {
                    RecyclerView recyclerView = ((StreamListFragment) fragment).getRecyclerView();
                    // When the page has no grid or no items, the event is not consumed and default
                    // focus handling moves on.
                    if (recyclerView != null && recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
                        // Move focus to the top-left item of the RecyclerView
                        recyclerView.requestFocus(); // Request focus on the RecyclerView
                        // Deferred to after the next layout pass, because findViewByPosition
                        // returns null for a view not yet laid out. Position 0 is the top-left
                        // tile of the vertical grid.
                        recyclerView.post(() -> {
                            // Ensure the first child (top-left item) gets focus
                            View firstChild = recyclerView.getLayoutManager().findViewByPosition(0);
                            if (firstChild != null) {
                                firstChild.requestFocus();
                            }
                        });
                        return true; // Event consumed
                    }
                }
            }
            return false; // Event not consumed
        });
        // The strip itself takes focus before its tabs, so that its key listener sees D-pad down
        tabLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        // Initialize Volley request queue
        requestQueue = Volley.newRequestQueue(this);

        // Retrieve the data passed from SplashActivity
        ArrayList<Stream> streams = (ArrayList<Stream>) getIntent().getSerializableExtra("dataList");
        // An empty list is handled like a missing one, so the network fetch runs instead.
        if (streams != null && !streams.isEmpty()) {
            allStreams.clear();
            categories.clear();
            allStreams.addAll(streams);
            // Rebuilds the category set from the passed list; repeated categories collapse to one
            // tab.
            for (Stream stream : allStreams) {
                categories.add(stream.getCategory());
            }
            updateCategoryTabs();
            loadingLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        } else {
            // Fallback if data is not passed
            fetchChannels();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Falls back to the literal URL only when reading channels_url throws. It shows the loading
     * view and hides the content until either callback runs. Volley delivers both callbacks on the
     * main thread, which is why they can touch views and the shared lists directly.
     */
    private void fetchChannels() {
        String url = "http://10.0.2.2/channels.json"; // Default fallback URL
        try {
            url = getString(R.string.channels_url); // Try to get URL from strings.xml
        } catch (Exception e) {
        }

        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        JsonArrayRequest request = new JsonArrayRequest(JsonArrayRequest.Method.GET, url, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // Both collections are cleared before parsing, so a reload replaces the old
                    // list instead of appending to it.
                    allStreams.clear();
                    categories.clear();
                    try {
                        // Each array element must be an object with string fields image, title,
                        // url and category. A missing field throws JSONException, which goes to
                        // showError without calling updateCategoryTabs. The array index becomes
                        // the Stream id, so ids run from 0 to n - 1.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject channel = response.getJSONObject(i);
                            // The image field is appended to the image_url prefix as is; for a
                            // prefix P and the value "logo.png", the result is "Plogo.png".
                            String imageUrl = getString(R.string.image_url) + channel.getString("image");
                            String title = channel.getString("title");
                            String channelUrl = channel.getString("url");
                            String category = channel.getString("category");
                            allStreams.add(new Stream(i, imageUrl, title, channelUrl, category));
                            categories.add(category);
                        }

                        updateCategoryTabs();
                        loadingLayout.setVisibility(View.GONE);
                        contentLayout.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        showError();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showError();
                }
            });

        requestQueue.add(request);
    }

    /**
     * Shows the content area even without data, so the tab strip stays usable alongside the toast.
     */
    private void showError() {
        loadingLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        Toast.makeText(this, R.string.error_loading_streams, Toast.LENGTH_LONG).show();
    }

    /**
     * Rebuilds the sorted view from the set, then notifies the adapter so the page count and tab
     * titles follow it.
     */
    private void updateCategoryTabs() {
        sortedCategories.clear();
        sortedCategories.addAll(categories);
        Collections.sort(sortedCategories);
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toggle consumes the home-button click to open or close the drawer; other items go to
        // the default handling.
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Page 0 shows all streams (null category) and page p shows sortedCategories[p - 1], so the
     * count is one more than the number of categories; three categories give four pages.
     */
    private class CategoryPagerAdapter extends FragmentStateAdapter {
        public CategoryPagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        @NonNull
        public Fragment createFragment(int position) {
            String category = null;
            // A position outside 1..size leaves category null, and that page shows all streams.
            if (position > 0 && position <= sortedCategories.size()) {
                category = sortedCategories.get(position - 1);
            }
            // Each page gets a copy of the full list taken at the time the page is created, and
            // filters it itself.
            return StreamListFragment.newInstance(category, new ArrayList<>(allStreams));
        }

        @Override
        public int getItemCount() {
            return 1 + sortedCategories.size();
        }
    }

    /**
     * Public and static so the framework can recreate it with its no-argument constructor; its
     * category and list travel in the arguments Bundle, which is restored with it.
     */
    public static class StreamListFragment extends Fragment {
        private static final String ARG_CATEGORY = "category";
        private static final String ARG_STREAMS = "streams";

        private String category;
        private ArrayList<Stream> allStreams;
        private List<Stream> filteredStreams = new ArrayList<>();
        private RecyclerView recyclerView;
        private StreamAdapter adapter;

        /**
         * A null category stands for the "all" page.
         */
        public static StreamListFragment newInstance(String category, ArrayList<Stream> streams) {
            StreamListFragment fragment = new StreamListFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CATEGORY, category);
            args.putSerializable(ARG_STREAMS, streams);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The adapter is set before the arguments are read; filterStreamsByCategory then fills
            // filteredStreams and notifies it.
            View view = inflater.inflate(R.layout.fragment_stream_list, container, false);
            recyclerView = view.findViewById(R.id.recyclerView);
            int spanCount = getSpanCount();
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
            adapter = new StreamAdapter();
            recyclerView.setAdapter(adapter);

            if (getArguments() != null) {
                // Read on every view creation, so a rebuilt view filters again from the arguments.
                category = getArguments().getString(ARG_CATEGORY);
                allStreams = (ArrayList<Stream>) getArguments().getSerializable(ARG_STREAMS);
            }
            filterStreamsByCategory();
            return view;
        }

        /**
         * Gives 4 columns only in portrait on a device without the leanback feature, and 8 in
         * every other case. A leanback device in portrait also gets 8.
         */
        private int getSpanCount() {
            int orientation = getResources().getConfiguration().orientation;
            PackageManager pm = requireContext().getPackageManager();
            boolean isTV = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            if (orientation == Configuration.ORIENTATION_PORTRAIT && !isTV) {
                return 4; // Portrait
            } else {
                return 8; // Landscape or TV
            }
        }

        /**
         * Matching uses exact, case-sensitive equality and keeps the order of allStreams; a null
         * category copies the whole list.
         */
        private void filterStreamsByCategory() {
            filteredStreams.clear();
            if (category == null) {
                filteredStreams.addAll(allStreams);
            } else {
                for (Stream stream : allStreams) {
                    if (stream.getCategory().equals(category)) {
                        filteredStreams.add(stream);
                    }
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Reads filteredStreams by position, so it must be notified after that list changes.
         */
        private class StreamAdapter extends RecyclerView.Adapter<StreamViewHolder> {
            @Override
            public StreamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stream, parent, false);
                return new StreamViewHolder(view);
            }

            @Override
            public void onBindViewHolder(StreamViewHolder holder, int position) {
                final Stream stream = filteredStreams.get(position);
                holder.titleTextView.setText(stream.getTitle());
                String imageUrl = stream.getImage();
                // Null or blank image strings load the placeholder directly. The else branch is
                // still needed so that a recycled holder does not keep the previous stream's
                // image.
                if (imageUrl != null && !imageUrl.trim().isEmpty()) {
                    Glide.with(requireContext())
                            .load(imageUrl)
                            .placeholder(R.drawable.placeholder_image)
                            .into(holder.imageView);
                } else {
                    Glide.with(requireContext())
                            .load(R.drawable.placeholder_image)
                            .into(holder.imageView);
                }
                holder.itemView.setOnClickListener(v -> {
                    // Index in the full list, not the filtered one, so that "position" points into
                    // the "dataList" sent with it; indexOf returns the first element equal to the
                    // stream.
                    int indexInAllStreams = allStreams.indexOf(stream);
                    Intent intent = new Intent(getContext(), ExoPlayerActivity.class);
                    intent.putExtra("url", stream.getUrl());
                    intent.putExtra("title", stream.getTitle());
                    intent.putExtra("position", indexInAllStreams);
                    intent.putExtra("category", stream.getCategory());
                    // The player gets a fresh copy of the full list plus this stream's index in
                    // it.
                    intent.putExtra("dataList", new ArrayList<>(allStreams));
                    startActivity(intent);
                });
            }

            @Override
            public int getItemCount() {
                return filteredStreams.size();
            }
        }

        /**
         * Returns null until onCreateView has run; the activity's D-pad handler checks for that.
         */
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    }
}
