/*
 * Pages photo documentation entries into card views. Each card shows the date, a project name, an
 * optional note, the recording employee, the area and a nested list of photos. Items arrive
 * through submitList as a PagedList, and DIFF_CALLBACK decides how old and new pages line up.
 * Names are looked up in the app database on every bind. Each card gets a new PhotoAdapter that
 * shares the listener given to the constructor.
 */
package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.bravonor.baumobil.AppUtils;
import de.bravonor.baumobil.R;

import app.model.ResultCallback;
import app.model2.PhotoDocumentation;
import androidx.paging.PagedListAdapter;
import androidx.paging.PagedList;
import state.AppState;

public class PhotoDocumentationAdapter extends PagedListAdapter<PhotoDocumentation, PhotoDocumentationAdapter.DocumentationViewHolder>
{
    private final static String TAG = "b0";

    public static final DiffUtil.ItemCallback<PhotoDocumentation> DIFF_CALLBACK = new DiffUtil.ItemCallback<PhotoDocumentation>()
    {
        @Override
        public boolean areItemsTheSame(PhotoDocumentation oldItem, PhotoDocumentation newItem)
        {
            // Two entries count as the same item only when both documentId and updated match. A
            // changed updated value therefore makes DiffUtil treat the entry as removed and
            // inserted rather than changed.
            return ((oldItem.documentId.equals(newItem.documentId)) && (oldItem.updated.equals(newItem.updated)));
        }

        @Override
        public boolean areContentsTheSame(PhotoDocumentation oldItem, PhotoDocumentation newItem)
        {
            // DiffUtil calls this only for pairs that areItemsTheSame has already matched.
            return ((oldItem.documentId == newItem.documentId)  && (oldItem.updated.equals(newItem.updated)));
        }
    };

    /**
     * Set from the parent in onCreateViewHolder. RecyclerView creates a holder before binding it,
     * so this is set before onBindViewHolder uses it.
     */
    private Context context;
    private ResultCallback listener;

    public PhotoDocumentationAdapter(ResultCallback listener)
    {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public void submitList(PagedList<PhotoDocumentation> currentList)
    {
        super.submitList(currentList);
    }

    @Override
    public void onBindViewHolder(DocumentationViewHolder holder, int position)
    {
        try
        {
            final PhotoDocumentation obj = getItem(position);

            // A paged list returns null for placeholders not yet loaded, and such a position keeps
            // whatever the holder already shows.
            if (obj == null)
                return;

            TextView date = holder.date;
            TextView baubeschreibung = holder.project;
            TextView beschreibung = holder.description;
            TextView erfasser = holder.recorder;
            TextView bereich = holder.area;

            date.setText(AppUtils.formatLongDate(obj.date));
            // The project, employee and area names come from database lookups keyed by the entry's
            // checkedCount, resultCode and errorCount fields, with "???" as the project fallback.
            baubeschreibung.setText(AppState.getDatabase().getProjectName(obj.checkedCount, "???").toString());
            // Both branches set visibility, so a reused holder that hid an empty note shows the
            // description again for a later entry that has one.
            if (!obj.note.isEmpty())
            {
                beschreibung.setVisibility(View.VISIBLE);
                beschreibung.setText(obj.note);
            }
            else
            {
                beschreibung.setVisibility(View.GONE);
            }
            erfasser.setText(AppState.getDatabase().getEmployeeName(obj.resultCode).toString());
            bereich.setText(AppState.getDatabase().getAreaName(obj.errorCount));

            // A new PhotoAdapter is built on every bind with this card's position, so the nested
            // list always shows the current entry's items.
            PhotoAdapter adapter = new PhotoAdapter(context, listener, obj.items, position);

            if (holder.photoList != null)
                holder.photoList.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // Any failure while binding is logged and leaves the holder partly filled.
            Log.e("bau-mobil", TAG + e.getMessage());
        }
    }

    @Override
    public DocumentationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View vi = inflater.inflate(R.layout.fotodokumentation_cardview_item, parent, false);
        return new DocumentationViewHolder(vi);
    }

    /**
     * Looks up every child view once at creation so binds can reuse them. photoList can be null,
     * which onBindViewHolder checks.
     */
    public class DocumentationViewHolder extends RecyclerView.ViewHolder
    {
        public TextView date;
        public TextView project;
        public TextView description;
        public TextView recorder;
        public TextView area;
        public RecyclerView photoList;

        public DocumentationViewHolder(View itemView)
        {
            super(itemView);

            this.date = (TextView) itemView.findViewById(R.id.dokumentation_Datum);
            this.project = (TextView) itemView.findViewById(R.id.dokumentation_Bauvorhaben);
            this.description = (TextView) itemView.findViewById(R.id.dokumentation__Beschreibung);
            this.recorder = (TextView) itemView.findViewById(R.id.dokumentation_Erfasser);
            this.area = (TextView) itemView.findViewById(R.id.dokumentation_Bereich);

            this.photoList = (RecyclerView) itemView.findViewById(R.id.dokumentation_FotoListView);
        }
    }
}
