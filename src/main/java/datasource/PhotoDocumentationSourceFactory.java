package datasource;

import androidx.annotation.NonNull;
import androidx.paging.DataSource;
import androidx.paging.PositionalDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model2.PhotoDocumentation;
import state.AppState;

/**
 * Pages the photo documentations of the server stored on the device (FotoDokumentationBrowser): those recorded
 * from one day to another, of a cost center (costCenterId > 0) and of some areas (a non-empty list), the
 * newest first. Invalidating the data source (after a download) makes the factory create a new one.
 */
public class PhotoDocumentationSourceFactory extends DataSource.Factory<Integer, PhotoDocumentation> {

    private final int costCenterId;
    private final Date fromDate;
    private final Date toDate;
    private final ArrayList<Integer> areaIds;

    public PhotoDocumentationSourceFactory(int costCenterId, Date fromDate, Date toDate, ArrayList<Integer> areaIds) {
        this.costCenterId = costCenterId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.areaIds = areaIds;
    }

    @NonNull
    @Override
    public DataSource<Integer, PhotoDocumentation> create() {
        // Every data source runs its own id query, so the source created after an invalidation
        // sees the new rows.
        return new PhotoDocumentationSource();
    }

    private class PhotoDocumentationSource extends PositionalDataSource<PhotoDocumentation> {

        /**
         * Empty until loadInitial runs, so an early load returns an empty page.
         */
        private List<Integer> ids = Collections.emptyList();

        @Override
        public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<PhotoDocumentation> callback) {
            // Read once per source. loadRange pages over this snapshot, so rows added later appear
            // only after invalidation.
            ids = AppState.getDatabase().queryPhotoDocumentationIds(costCenterId, fromDate, toDate, areaIds);
            int total = ids.size();
            int position = computeInitialLoadPosition(params, total);
            int size = computeInitialLoadSize(params, position, total);
            // Passing the position and the total count lets the paged list reserve places for all
            // ids, not just this page.
            callback.onResult(load(position, size), position, total);
        }

        @Override
        public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<PhotoDocumentation> callback) {
            callback.onResult(load(params.startPosition, params.loadSize));
        }

        private List<PhotoDocumentation> load(int start, int count) {
            List<PhotoDocumentation> page = new ArrayList<>();
            // The end is clipped to the id count, so a range past the end gives a shorter or empty
            // page, never an index error.
            for (int i = start; i < Math.min(start + count, ids.size()); i++) {
                page.add(new PhotoDocumentation(ids.get(i)));
            }
            return page;
        }
    }
}
