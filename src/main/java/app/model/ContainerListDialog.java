/*
 * Shows a frameless dialog listing the containers of one cost center, loaded from the app
 * database. newInstance stores the cost center id in the fragment arguments and preloads the list.
 * onCreateView reloads the list from that id when it is missing, sorts it by number or by name
 * depending on a setting, and binds it to a DeviceAdapter with a matching row layout. When the
 * settings allow writing containers, selecting a row asks for confirmation and, on yes, removes
 * that entry from the shown list.
 */
package app.model;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.adapter.DeviceAdapter;
import app.model2.CostCenter;
import app.model2.ProjectRef;
import state.AppState;
import de.bravonor.baumobil.AppUtils;

public class ContainerListDialog extends DialogFragment {
	private Context context = null;
	private ArrayList<ProjectRef> containers = null;
	androidx.fragment.app.FragmentManager fragmentManager = null;
	private int mode;
	private static final String TAG=ContainerListDialog.class.getSimpleName();
	private DeviceAdapter adapter = null;
	int position;
	/**
	 * Sorts ascending by number using their difference, e.g. numbers 3 and 7 give -4, so 3 comes
	 * first.
	 */
	Comparator<ProjectRef> byNumberComparator = new Comparator<ProjectRef>() {
		@Override
		public int compare(ProjectRef lhs, ProjectRef rhs) {
			return lhs.number - rhs.number;
		}
	};

	/**
	 * Sorts by name with String.compareTo, which compares character codes, so upper-case names
	 * come before lower-case ones.
	 */
	Comparator<ProjectRef> byNameComparator = new Comparator<ProjectRef>() {
		@Override
		public int compare(ProjectRef lhs, ProjectRef rhs) {
			return lhs.name.compareTo(rhs.name);
		}
	};

	/**
	 * Only the cost center id goes into the arguments bundle; context, list, mode and position are
	 * plain fields that do not survive the system recreating the fragment, which is why
	 * onCreateView reloads the list.
	 */
	public static ContainerListDialog newInstance(final Context context, CostCenter cost, int mode, int position) {
		ContainerListDialog f = new ContainerListDialog();

		Bundle args = new Bundle();
		args.putInt("costCenterId", cost.getId());
		f.setArguments(args);
		f.context = context;
		f.containers = AppState.getDatabase().getContainers(cost, 0);
		f.mode=mode;
		f.position = position;
		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}    

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}  

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes the default dialog frame so the inflated layout draws the whole dialog; theme 0
		// keeps the default theme.
		this.setStyle(STYLE_NO_FRAME, 0);
	}  

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(de.bravonor.baumobil.R.layout.containerlist_dialog, container, false);
		// Taking the context from the inflater keeps it set even when newInstance was not the
		// caller.
		context=inflater.getContext();
		if (containers == null) // re-created by the system: reload the list from the arguments
			containers = AppState.getDatabase().getContainers(new CostCenter(getArguments().getInt("costCenterId")), 0);

		ListView view = (ListView) rootView.findViewById(de.bravonor.baumobil.R.id.containerListView);
		int rowId;
		// The row layout is chosen together with the sort order: the number sort uses
		// container_item_row, the name sort uses the other layout.
		if(AppState.getSettings().isSortGeraetByNumber()) {
			rowId = de.bravonor.baumobil.R.layout.container_item_row;
			Collections.sort(containers, byNumberComparator);
		} else {
			rowId = de.bravonor.baumobil.R.layout.container_item_bezeichnungfirst_row;
			Collections.sort(containers, byNameComparator);
		}
		adapter = new DeviceAdapter(context,	containers, rowId);
		adapter.setTextColor( AppUtils.getColorStateList(context, de.bravonor.baumobil.R.color.dialog_textcolors));
		view.setAdapter(adapter);

		// The list keeps no checked state; row selection reaches this dialog only through the
		// adapter listener added below.
		view.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		// A transparent cache color hint keeps the list from drawing a solid background while
		// scrolling over the dialog background.
		view.setCacheColorHint(Color.TRANSPARENT); 

		((Button) rootView.findViewById(de.bravonor.baumobil.R.id.Button_Close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// Without write permission no listener is added, so selecting a row cannot lead to a
		// delete.
		if(AppState.getSettings().isCanWriteContainer()) {
			adapter.addListener(new SelectionListener() {
				@Override
				public void onItemSelected(Integer select, boolean isSelected, Object selected) {
					deleteItem(select);
				}
			});
		}

		return rootView;
	}


	private void deleteItem(int index) {
		ProjectRef item = adapter.getItem(index);
		// MessageFormat fills the placeholders of the string resource with the item's text.
		String message = MessageFormat.format(getString(de.bravonor.baumobil.R.string.Dialog_deleteContainerItem), item.toString());

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Only the positive button removes the item; any other button leaves the list as
				// it is.
				if(which == DialogInterface.BUTTON_POSITIVE) {

					// List.remove(Object) drops the first entry equal to the item, and
					// notifyDataSetChanged makes the list view redraw its rows.
					ContainerListDialog.this.containers.remove(adapter.getItem(index));
					adapter.notifyDataSetChanged();
				}
			}
		};

		AppUtils.showStyledDialog(context, message,AppUtils.DialogButtons.YESNO, listener);
	}
	
	DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
		};		
	}
