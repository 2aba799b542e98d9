/*
 * Adapts a list of POIs to an Android ListView, grouping them under section header rows and
 * narrowing them by group query, search text and distance. The constructor flattens the POIs into
 * rows once. A PoiFilter keeps ListEntry wrappers that point back into those rows by index. On the
 * filter's worker thread it sorts them by distance, drops POIs outside the group query and those
 * missing any search word, then publishes the matching rows as visibleRows. setQuery, setLocation
 * and setFiltering record pending changes under a lock and re-run the filter with a null
 * constraint, so the last search text stays in force.
 */
package com.meldetec.rutando.visita_siguenza.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.Utils;
import com.meldetec.library.extensions.geometry.LatLng;
import com.meldetec.library.extensions.geometry.Point;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.jg.content2.Poi;
import com.meldetec.rutando.jg.content2.Step;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PoiListAdapter extends BaseAdapter implements Filterable {

    /**
     * Row type codes returned by getItemViewType; ListView's view recycling needs them to stay
     * within 0 to getViewTypeCount() - 1.
     */
    private static final int ITEM_POI = 0;
    private static final int ITEM_SECTION_HEADER = 1;

    protected View.OnClickListener itemClickListener;
    protected OnPoiSelectedListener selectionListener;
    protected Context context;
    protected LatLng currentLocation;
    protected String distanceFormat;
    /**
     * True while the gesture controller is in its active mode; it gates location updates and the
     * distance shown in each POI view.
     */
    protected boolean filtering;
    /**
     * Every view created by getView, kept so recycleViews can detach listeners and call reset on
     * them.
     */
    protected ArrayDeque<Resettable> boundViews;
    /**
     * rows is the full flattened list in built order and is never re-sorted; visibleRows is what
     * the ListView sees, and it becomes null when a filter pass matches nothing.
     */
    private List<ListRow> rows, visibleRows;
    private List<Poi> pois;
    private final PoiFilter poiFilter;


    public PoiListAdapter(List<Poi> pois, int group, Context context) {

        this.itemClickListener = new PoiItemClickListener(this);
        this.context = context;
        // Format handed to each POI view for its distance label, read once with "%s" as the
        // default argument.
        this.distanceFormat = JGTextManager.getInstance().getString("gps_list_distance", "%s");

        // Starts at 0,0 and is updated in place by setLocation, so the object handed to views is
        // never null.
        this.currentLocation = new LatLng(0, 0);
        List<ListRow> rows = buildRows(pois, group);

        this.pois = pois;
        this.rows = rows;
        this.filtering = false;
        this.visibleRows = rows;
        // The filter builds its own entries over the same rows; the startWithSearch setting
        // decides whether each search word gets a leading space.
        this.poiFilter = new PoiFilter(rows, SettingsManager.getInstance().getBoolean("startWithSearch", false));
        this.boundViews = new ArrayDeque<Resettable>();
    }

    // Builds the flat row list, inserting a header row whenever the group changes
    private List<ListRow> buildRows(List<Poi> pois, int groupIndex) {

        List<ListRow> rows = null;
        if (pois != null) {

            rows = new ArrayList<ListRow>(pois.size());
            Step groupStyle = null, lastGroupStyle = null;
            int sectionIndex = 0, inSectionIndex = 0;
            for (Poi poi : pois) {

                groupStyle = poi.getGroupStyle(groupIndex);
                // A header is added only when the style object changes by identity. POIs with no
                // style for this group index get no header and do not end the current section.
                // Example: p1 and p2 in style A, then p3 in B, give rows A,p1,p2,B,p3, with
                // A.savePosition(1,2) and B.savePosition(2,1), because sectionIndex is already
                // incremented when a section opens.
                if (groupStyle != null && groupStyle != lastGroupStyle) {

                    // The section just finished stores its number and POI count before the next
                    // header starts.
                    if (lastGroupStyle != null) {
                        lastGroupStyle.savePosition(sectionIndex, inSectionIndex);
                    }
                    rows.add(new SectionHeaderRow(groupStyle));
                    lastGroupStyle = groupStyle;
                    inSectionIndex = 0;
                    sectionIndex++;
                }
                rows.add(new PoiRow(poi));
                inSectionIndex++;
            }
            // No header follows the last section, so it is saved after the loop.
            if (lastGroupStyle != null) {
                lastGroupStyle.savePosition(sectionIndex, inSectionIndex);
            }
        }
        // Null when pois is null; visibleRows then starts null and getCount reports 0.
        return rows;
    }

    protected int indexOfPoi(Poi poi) {
        // Position in the original POI list, not in the visible rows; -1 when there is no list or
        // the POI is absent.
        return (pois != null) ? pois.indexOf(poi) : -1;
    }

    public void reset() {
        // Listeners are detached before the views are forgotten; views created afterwards are
        // tracked anew.
        recycleViews();
        boundViews.clear();
    }


    void setLocation(LatLng location) {
        // Locations are dropped while filtering is off, so distances only change in the active
        // mode.
        if (filtering) {
            currentLocation.set(location.lng, location.lat);
            // Each accepted location triggers a full re-sort and a group filter pass.
            poiFilter.setPendingLocation(location);
        }
    }

    void setQuery(String query) {

        poiFilter.setPendingQuery(query);
    }

    void setFiltering(boolean active) {
        if (active != filtering) {
            filtering = active;
            // Clearing the pending location resets every distance to -1. The next sort then
            // restores built order, because entries without a distance compare by index.
            if (filtering == false) {
                poiFilter.setPendingLocation(null);
            }
        }
    }

    public void setSelectionListener(OnPoiSelectedListener l) {
        this.selectionListener = l;
    }

    public List<Poi> getVisiblePois() {
        // Null when nothing is visible.
        List<Poi> list = null;
        if (visibleRows != null) {
            list = new ArrayList<Poi>(rows.size());
            // While filtering, the list follows the filter's entries in distance order with the
            // group query applied, but not the search text; otherwise it follows visibleRows.
            if (filtering) {
                List<ListEntry> filteredEntries = poiFilter.snapshotEntries();
                for (ListEntry entry : filteredEntries) {
                    ListRow row = rows.get(entry.index);
                    if (row.getType() == ITEM_POI) {
                        list.add(((PoiRow) row).getPoi());
                    }
                }
            } else for (ListRow row : visibleRows) {
                if (row.getType() == ITEM_POI) {
                    list.add(((PoiRow) row).getPoi());
                }
            }
        }
        return list;
    }

    public void recycleViews() {

        View item;
        // Views are reset but stay in boundViews; reset() is what clears the deque.
        for (Resettable view : boundViews) {
            item = (View) view;
            item.setOnClickListener(null);
            view.reset();
        }
    }

    @Override
    public int getCount() {
        // A filter pass with no matches sets visibleRows to null, which shows an empty list.
        return (visibleRows != null) ? visibleRows.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return poiFilter;
    }

    @Override
    public Object getItem(int location) {
        return (visibleRows != null) ? visibleRows.get(location) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns null only when visibleRows is null, and ListView then asks for no
        // positions because getCount is 0.
        return ((ListRow) getItem(position)).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LatLng currentLocation;
        View view = convertView;
        switch (getItemViewType(position)) {
            case ITEM_POI:
                // ListView only hands back a convertView of the same view type, so the cast
                // matches the row.
                PoiItemView poiView = (PoiItemView) view;
                if (poiView == null) {
                    // New views share one click listener and are tracked for recycleViews; reused
                    // views already have both.
                    poiView = new PoiItemView(context);
                    poiView.setOnClickListener(itemClickListener);
                    boundViews.add(poiView);
                }
                poiView.setItem(((PoiRow) getItem(position)).getPoi());
                // Null tells the view to show no distance; while filtering, the shared
                // currentLocation is passed.
                currentLocation = (filtering && this.currentLocation != null) ? this.currentLocation : null;
                poiView.updateDistance(currentLocation, distanceFormat);
                view = poiView;
                break;
            case ITEM_SECTION_HEADER:
                PoiGroupItemView groupView = (PoiGroupItemView) view;
                if (groupView == null) {
                    groupView = new PoiGroupItemView(context);
                    boundViews.add(groupView);
                }
                groupView.setItem(((SectionHeaderRow) getItem(position)).getSection());
                view = groupView;
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of row type codes above.
        return 2;
    }

    public interface OnPoiSelectedListener {

        void onPoiSelected(PoiListAdapter list, Poi poi);
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread, so pending inputs and entry lists are guarded by two locks.
     */
    private class PoiFilter extends Filter {

        /**
         * lockFilter guards the pending query, location and change flags; lockResults guards
         * allEntries and filteredEntries while they are rebuilt or copied.
         */
        private final Object lockFilter = new Object(), lockResults = new Object();
        /**
         * allEntries holds one entry per row and is sorted by distance after a location change;
         * filteredEntries is its subset that passes the group query.
         */
        private ArrayList<ListEntry> allEntries, filteredEntries;
        private LatLng pendingLocation = null;
        private String pendingQuery = null;
        private boolean startWithSearch;
        private boolean locationChanged = false, queryChanged = false;
        /**
         * Last non-null search text; passes started with a null constraint reuse it.
         */
        private CharSequence lastConstraint = null;

        PoiFilter(List<ListRow> pois, boolean startWithSearch) {
            int index = 0;
            this.startWithSearch = startWithSearch;
            if (pois != null) {

                allEntries = new ArrayList<ListEntry>(pois.size());
                for (ListRow poi : pois) {
                    // index keeps the row's position in rows, so entries can be re-sorted and
                    // still map back to their row.
                    allEntries.add(new ListEntry(poi, index));
                    index++;
                }
            } else {
                allEntries = new ArrayList<ListEntry>(1);
            }

            // Before any pass, every entry passes the group filter.
            filteredEntries = new ArrayList<ListEntry>(allEntries);
        }

        // Keeps headers only when at least one of their POIs matches the group filters
        private void applyFilter(List<String> filters) {

            filteredEntries.clear();
            filteredEntries = Utils.ensureCapacity(filteredEntries, allEntries.size());
            if (filters != null) {

                boolean validGroup = false;
                // Example with H1,P1,H2,P2,H3,P3 where only P1 and P3 match: H1, P1 and H2 are
                // added, P2 is skipped, H3 overwrites H2 because H2 got no POI, then P3 is added,
                // giving H1,P1,H3,P3.
                for (ListEntry entry : allEntries) {

                    // validGroup means the last added entry is a header with no matching POI yet.
                    if (validGroup && entry.isSectionHeader()) {
                        filteredEntries.set(filteredEntries.size() - 1, entry);
                    } else if (entry.isSectionHeader() || entry.matchesAnyTerm(filters)) {
                        filteredEntries.add(entry);
                        validGroup = entry.isSectionHeader();
                    }
                }
                // A trailing header with no POIs is removed.
                if (validGroup) {
                    filteredEntries.remove(filteredEntries.size() - 1);
                }

            } else {
                // Without filters every row, headers included, is kept.
                filteredEntries.addAll(allEntries);
            }

            updateSectionCounts();
        }

        // Stores on each header its section number and the number of POIs below it
        private void updateSectionCounts() {
            int validIndex = 0, validCount = 0, validPosition = 0, headerIndex = 0;
            // Each header met flushes the running section number and POI count onto the header
            // position recorded before it; the last recorded header is flushed after the loop.
            for (ListEntry localEntry : filteredEntries) {

                if (localEntry.isSectionHeader()) {

                    if (headerIndex >= 0) {
                        filteredEntries.get(headerIndex).setHeaderPosition(validIndex, validCount);
                        validIndex++;
                    }
                    headerIndex = validPosition;
                    validCount = 0;

                } else {
                    validCount++;
                }
                validPosition++;
            }
            // Skipped when the list is empty, as headerIndex starts at 0.
            if (headerIndex < filteredEntries.size()) {
                filteredEntries.get(headerIndex).setHeaderPosition(validIndex, validCount);
            }
        }

        List<ListEntry> snapshotEntries() {
            List<ListEntry> entries;
            synchronized (lockResults) {
                // Copied under lockResults so the caller can iterate while a worker pass rebuilds
                // the list.
                entries = new ArrayList<ListEntry>(filteredEntries);
            }
            return entries;
        }

        void setPendingLocation(LatLng location) {
            synchronized (lockFilter) {
                // null is allowed and clears every distance on the next pass.
                pendingLocation = location;
                locationChanged = true;
            }
            // filter(null) keeps the previous search text in force, since performFiltering only
            // replaces lastConstraint with a non-null value.
            filter(null);
        }

        void setPendingQuery(String query) {
            synchronized (lockFilter) {
                // Changed means null versus non-null, or different text ignoring case. "Museos"
                // followed by "museos" returns here without filtering.
                queryChanged = ((query == null && pendingQuery != null) || (query != null && !query.equalsIgnoreCase(pendingQuery)));
                if (queryChanged) {
                    pendingQuery = query;
                } else {
                    return;
                }
            }
            filter(null);
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {

            FilterResults results = new FilterResults();
            List<String> filters;
            LatLng locationInfo;
            ArrayList<ListEntry> filteredList;
            boolean locationChanged, filtersChanged;
            String query;

            // Pending inputs are taken and the flags cleared in one step; a change arriving
            // mid-pass sets its flag again and queues another pass.
            synchronized (lockFilter) {
                query = pendingQuery;
                locationInfo = pendingLocation;
                pendingLocation = null;
                locationChanged = this.locationChanged;
                filtersChanged = queryChanged || locationChanged;
                queryChanged = this.locationChanged = false;
            }
            synchronized (lockResults) {
                if (locationChanged) {

                    // Entries without a location, or any entry when locationInfo is null, get
                    // distance -1.
                    for (ListEntry entry : allEntries) {
                        entry.updateDistance(locationInfo);
                    }
                    // Sorting allEntries reorders the input of applyFilter while rows stays
                    // untouched. Example: A at 120, B at 40 and a header give B, A, header.
                    Collections.sort(allEntries);
                }

                // A new location also reruns the group filter, so filteredEntries follows the new
                // order.
                if (filtersChanged) {

                    filters = JGTextManager.splitToStrings(query, ",");
                    applyFilter(filters);
                }

                if (charSequence != null) {
                    lastConstraint = charSequence;
                }
                if (lastConstraint != null) {

                    // Accents are stripped and the text is split on single spaces, with empty
                    // pieces skipped, so "  san  pedro " gives the terms san and pedro. All-blank
                    // text gives no terms, and matchesAllTerms then accepts every POI.
                    String[] strings = JGTextManager.stripAccents(lastConstraint.toString()).trim().split(" ");
                    filters = new ArrayList<String>(strings.length);
                    for (String filter : strings) {
                        if (filter.trim().length() > 0) {
                            filters.add(this.startWithSearch ? (" " + filter) : filter);
                        }
                    }
                    filteredList = new ArrayList<ListEntry>();

                    // Headers are dropped while sorting by distance, and when no POI of their section matches
                    int count = 0, headerPosition = 1, headerIndex = -1;
                    for (ListEntry localEntry : filteredEntries) {

                        // POIs, and also headers when a location is known, go through the row
                        // tests; headers then fail passesLocationFilter, so no headers appear in
                        // distance mode.
                        if (!localEntry.isSectionHeader() || locationInfo != null) {

                            if (localEntry.passesLocationFilter(locationInfo)
                                    && localEntry.matchesAllTerms(filters)) {
                                count++;
                                filteredList.add(localEntry);
                            }

                        } else {
                            // Otherwise the header is held back until its section's matches are
                            // counted: an empty section's header is removed, and a non-empty one
                            // gets its 1-based position among kept headers and its match count.
                            // Example: H1,P1,H2,P2 with only P2 matching gives H2,P2, and H2 gets
                            // position 1 with count 1.
                            if (headerIndex >= 0) {

                                if (count == 0) {
                                    filteredList.remove(headerIndex);
                                } else {

                                    filteredList.get(headerIndex).setHeaderCount(headerPosition, count);
                                    headerPosition++;
                                }
                            }

                            headerIndex = filteredList.size();
                            filteredList.add(localEntry);
                            count = 0;
                        }
                    }

                    // The last held header is settled after the loop in the same way.
                    if (headerIndex >= 0) {

                        if (count == 0) {
                            filteredList.remove(headerIndex);

                        } else {
                            filteredList.get(headerIndex).setHeaderCount(headerPosition, count);
                        }
                    }

                } else {
                    // Without any search text the group-filtered entries are used as they are.
                    filteredList = filteredEntries;
                }
            }

            // Entries map back to rows through their stored index; with no match, results.values
            // stays unset.
            results.count = filteredList.size();
            if (results.count > 0) {

                List<ListRow> sourceList = new ArrayList<ListRow>(filteredList.size());
                for (ListEntry entry : filteredList) {
                    sourceList.add(rows.get(entry.index));
                }
                results.values = sourceList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Zero matches publish null, so getCount returns 0 and getItem returns null.
            visibleRows = (results != null && results.count > 0) ? (List<ListRow>) results.values : null;
            notifyDataSetChanged();
        }
    }

    /**
     * Sortable wrapper over one row that remembers its row position and, once a location is known,
     * its distance to it.
     */
    private static class ListEntry implements Comparable<ListEntry> {

        private int index;
        private LatLng location;
        private ListRow row;
        private float distance;

        private ListEntry(ListRow row, int index) {
            this.index = index;
            this.row = row;
            // Only rows whose hasLocation is true get a location; the rest always keep distance
            // -1.
            this.location = row.hasLocation() ? row.getLocation().toLatLng() : null;
            // -1 marks an unknown distance, which sorts after every known one.
            this.distance = -1;
        }

        private void updateDistance(LatLng location) {
            distance = (this.location != null && location != null) ? (float) this.location.distanceTo(location) : -1;
        }

        private boolean matchesTerm(String filter) {
            return row.matchesTerm(filter);
        }

        private boolean matchesAllTerms(List<String> filters) {
            boolean result = true;
            for (String filter : filters) {
                if (!(matchesTerm(filter))) {
                    result = false;
                    break;
                }
            }
            return result;
        }

        private boolean passesLocationFilter(LatLng currentLocation) {
            // Rejects headers only when a location is given.
            return (currentLocation == null || !isSectionHeader());
        }

        private boolean matchesAnyTerm(List<String> filters) {
            return row.matchesAnyTerm(filters);
        }

        void setHeaderPosition(int index, int previousCount) {
            row.setHeaderPosition(index, previousCount);
        }

        boolean isSectionHeader() {
            return (row.getType() == ITEM_SECTION_HEADER);
        }

        // Entries with a distance come first, nearest first; ties keep the original order
        @Override
        public int compareTo(ListEntry entry) {
            int result;
            if (distance < 0 && entry.distance < 0) {
                // Both indexes are non-negative list positions, so the subtraction cannot
                // overflow. Example: distances 40, -1, 120 at indexes 0, 1, 2 sort as 0, 2, 1.
                result = index - entry.index;

            } else if (distance < 0) {
                result = 1;

            } else if (entry.distance < 0) {
                result = -1;

            } else if (distance < entry.distance) {
                result = -1;

            } else if (distance > entry.distance) {
                result = 1;

            } else {
                result = index - entry.index;
            }
            return result;
        }

        void setHeaderCount(int previousPosition, int count) {
            row.setHeaderCount(previousPosition, count);
        }
    }

    /**
     * Header row over one group style; it never matches search text but always passes the group
     * query, which leaves removing empty sections to the filter.
     */
    public class SectionHeaderRow implements ListRow {

        private final Step section;

        SectionHeaderRow(Step section) {
            this.section = section;
        }

        @Override
        public Point getLocation() {
            return null;
        }

        @Override
        public void setHeaderPosition(int index, int previousCount) {
            section.savePosition(index, previousCount);
        }

        @Override
        public boolean matchesTerm(String filter) {
            return false;
        }

        @Override
        public boolean matchesAnyTerm(List<String> filters) {
            return true;
        }

        @Override
        public void setHeaderCount(int previousPosition, int count) {
            section.setPosition(previousPosition, count);
        }

        @Override
        public boolean hasLocation() {
            return false;
        }

        @Override
        public int getType() {
            return ITEM_SECTION_HEADER;
        }

        public Step getSection() {
            return section;
        }
    }

    /**
     * Row for one POI; the two header bookkeeping calls do nothing here.
     */
    public class PoiRow implements ListRow {

        private final Poi poi;

        PoiRow(Poi poi) {
            this.poi = poi;
        }

        @Override
        public Point getLocation() {
            return poi.getPosition();
        }

        @Override
        public void setHeaderPosition(int index, int previousCount) {
        }

        @Override
        public boolean matchesTerm(String filter) {
            return poi.matchesText(filter);
        }

        @Override
        public boolean matchesAnyTerm(List<String> filters) {
            // True as soon as the POI belongs to any listed group; an empty list gives false.
            boolean result = false;
            for (String filter : filters) {
                if (result = poi.containsGroup(filter)) {
                    break;
                }
            }
            return result;
        }

        @Override
        public void setHeaderCount(int previousPosition, int count) {
        }

        @Override
        public boolean hasLocation() {
            // Only POIs whose isGpsShown is true take part in distance sorting.
            return poi.isGpsShown();
        }

        @Override
        public int getType() {
            return ITEM_POI;
        }

        public Poi getPoi() {
            return poi;
        }
    }

    /**
     * Common view of header and POI rows used by the filter; getType returns one of the row type
     * codes.
     */
    interface ListRow {

        Point getLocation();

        void setHeaderPosition(int index, int previousCount);

        boolean matchesTerm(String filter);

        boolean matchesAnyTerm(List<String> filters);

        void setHeaderCount(int previousPosition, int count);

        boolean hasLocation();

        int getType();
    }

    /**
     * Implemented by the views kept in boundViews; recycleViews also casts each one to View, so
     * implementers must be views.
     */
    interface Resettable {

        void reset();
    }

    interface ResettableListItem extends Resettable {

    }

    public interface PoiItem extends Resettable {

        Poi getItem();
    }
}
