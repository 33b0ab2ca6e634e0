/*
 * Shows one week of booked hours as an expandable list of TimesheetRecord groups, with seven day
 * header cells whose text and background come from a BasInfoWeekAdapter controller. Week
 * navigation goes through the controller, and its ResultCallback onResult rebuilds the whole view.
 * A tap or long press on a list child or a tagged layout fills selectedGroup and selectedId in
 * onCreateContextMenu, which then opens dialog 99; that dialog's entries depend on database counts
 * for this pair. The chosen entry opens an edit or view screen, or asks for confirmation before
 * passing the pair to controller.saveValue. The week start is saved under "STARTDATUM", so a
 * restarted activity reopens the same week.
 */
package de.bravonor.leistungserfassung;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.bravonor.baumobil.R;
import de.bravonor.baumobil.AppUtils;

import app.adapter.DayHoursAdapter;
import app.adapter.BasInfoWeekAdapter;
import app.adapter.MenuItemAdapter;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import app.model.MenuItem2;
import app.model.BaseActivity;
import app.model.ResultCallback;

import app.model2.HourRecording;
import app.model2.TimesheetRecord;

import state.AppState;

public class LeistungsErfassungBASInfo extends BaseActivity implements ResultCallback, View.OnClickListener {
   private static final String TAG = LeistungsErfassungBASInfo.class.getSimpleName() + ",";

   private ExpandableListView expandableListView = null;
   private DayHoursAdapter groupAdapter = null;
   private MenuItemAdapter contextMenuAdapter = null;
   /**
    * selectedGroup and selectedId form the current selection, which onCreateContextMenu writes and
    * dialog 99 and all listeners read, so it must be set before showDialog(99).
    */
   private TimesheetRecord selectedGroup = null; /* die gewählte Leistungsart für die Aktion */
   /**
    * Stays 0 until a child cursor or a view tag supplies an id; a value of 0 hides the edit and
    * delete entries in onCreateDialog.
    */
   private int selectedId = 0; /* der gewählte Datensatz der Leistungsart */
   private AlertDialog alertDialog = null; /* Dialog für Longclick auf ein List-Element */
   private TextView monthLabel = null;
   /**
    * Created in onCreate with this activity as its ResultCallback; it holds the current week and
    * handles every week change and saveValue.
    */
   public BasInfoWeekAdapter controller = null; /* der Kalender-Controller */

   private Context context = null; /* generischer Context der App */
   private Bundle instanceState = null;

   /**
    * Reused list, cleared and refilled each time dialog 99 is created; contextMenuAdapter wraps it
    * in that order.
    */
   ArrayList<MenuItem2> menuItems = new ArrayList<MenuItem2>();

   /* deleteConfirmListener setzt die den Löschbefehl an die DB ab, wenn mit OK
    * bestätigt wurde. */
   final DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int which) {
         // Only the Yes button gets here; the No button has a null listener and just closes the
         // dialog.
         if (which == DialogInterface.BUTTON_POSITIVE) {
            /* jetzt eigent. Leistung löschen.. */
            controller.saveValue(selectedGroup.getId(), selectedId);
         }
      }
   };

   /* navigationClickListener mit anonymer Klassendefinition */
   final View.OnClickListener navigationClickListener = new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
         int id = view.getId();

          // Vibrates for every navigation click, including ids not handled below.
          AppUtils.vibrate2(view.getContext());
         // Arrow images and text buttons share the same ids-to-action mapping, so both step the
         // week the same way.
         switch (id) {
            case R.id.MENU_BACK_BUTTON:
               finish();
               // Called right after finish() so the closing uses these animations.
               overridePendingTransition(R.anim.fade_in, R.anim.shrink_fade_out_center);
               break;
            case R.id.ArrowLeft:
            case R.id.MENU_KW_MINUS_BUTTON:
               showPreviousWeek();
               break;
            case R.id.ArrowRight:
            case R.id.MENU_KW_PLUS_BUTTON:
               showNextWeek();
               break;
         }
      }
   };

   /*************************************************************************************************
    * contextMenuItemListener
    */
   final DialogInterface.OnClickListener contextMenuItemListener = new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int item) {
         // item is a position in contextMenuAdapter, whose entries vary with the selection, so the
         // switch uses the MenuItem2 action code (2 edit, 3 view, 5 delete, 1 back) instead of the
         // position.
         MenuItem2 mi = (MenuItem2) contextMenuAdapter.getItem(item);
         AppUtils.vibrate2(context);
         dialog.dismiss();
         switch (mi.action) {
            case 5: {
               /* Erfassung löschen  */
               removeDialog(99);
               // The placeholder gets the group text plus the record id, e.g. group text followed
               // by " (42)" for selectedId 42.
               String s = MessageFormat.format(context.getResources().getString(R.string.delete_Leistungsartblock),
                     selectedGroup.toString() + " (" + String.valueOf(selectedId) + ")");

               AlertDialog.Builder alert = new AlertDialog.Builder(LeistungsErfassungBASInfo.this);
               alert.setMessage(s);
               alert.setTitle(R.string.item_delete_leistung_bas);
               alert.setIcon(2131230822);

               alert.setPositiveButton(R.string.btn_YES, deleteConfirmListener);
               alert.setNegativeButton(R.string.btn_NO, null);

               alert.create();
               alert.show();
               break;
            }
            case 3: {
               /* Erfassung ansehen */
               removeDialog(99);
               openBasView();
               break;
            }
            case 2: {
               /* Erfassung bearbeiten */
               removeDialog(99);
               // Errors while starting the edit screen are logged and shown as a toast instead of
               // ending the activity.
               try {
                  openBasEdit();
               }
               catch (Exception e) {
                  Log.e("bau-mobil", TAG + e.getMessage());
                  AppUtils.showToast(context, R.string.DialogErrorReport);
               }
               break;
            }
            default: {
               /* Zurück zur Menüanzeige */
               removeDialog(99);
               break;
            }
         }
      }
   };

   /**
    * Opens screen 501 for the selected group with the record id in the "BAUID" extra; the shared
    * AppState.recording is replaced by a new HourRecording for that group before the screen
    * starts.
    */
   private void openBasEdit() {

      Intent basIntent = AppUtils.buildScreenIntent(context, 501, selectedGroup.getId());
      AppState.recording = new HourRecording(Integer.valueOf(selectedGroup.getId()));
      // CLEAR_TOP closes any activities above an existing instance of the target in the task.
      basIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      basIntent.putExtra("BAUID", selectedId);
      startActivity(basIntent);
      overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
      groupAdapter.notifyDataSetChanged();
   }

   /**
    * Opens screen 503 for the selected group; unlike the edit path, no record id is passed.
    */
   private void openBasView() {
      Intent basIntent;

      basIntent = AppUtils.buildScreenIntent(context, 503, selectedGroup.getId());
      basIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(basIntent);
      overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
   }

   private void showNextWeek() {
      controller.nextWeek();
   }

   private void showPreviousWeek() {
      controller.prevWeek();
   }

   /**
    * A new DayHoursAdapter is built on each refresh from the controller's week start and a span of
    * 7 days, so the list always matches the controller's current week.
    */
   private void refreshWeekView() {
      monthLabel.setText(controller.getWeekLabel());

      groupAdapter = new DayHoursAdapter(context,
            controller.getWeekCalendar().getTime(),
            7, expandableListView, this);
      TextView tvEmpty = (TextView) findViewById(R.id.keineStundenerfasst);
      // The "no hours recorded" label is visible only when the new adapter has zero groups.
      if (groupAdapter.getGroupCount() == 0) {
         tvEmpty.setVisibility(View.VISIBLE);
      }
      else {
         tvEmpty.setVisibility(View.GONE);
      }

      expandableListView.setAdapter(groupAdapter);
      /* anschließend die Labels mit Datum und Hintergrundfarben */
      for (int i = 0; i < 7; i++) {
         switch (i) {
            case 0:
               final TextView day0 = ((TextView) findViewById(R.id.day0));
               final LinearLayout lDay0 = ((LinearLayout) findViewById(R.id.LayoutDay0));
               lDay0.setBackgroundResource(controller.getCellBackground(i));
               day0.setText(controller.getDateText(i));
               break;
            case 1:
               ((TextView) findViewById(R.id.day1)).setText(controller.getDateText(i));
               ((LinearLayout) findViewById(R.id.LayoutDay1)).setBackgroundResource(controller.getCellBackground(i));
               break;
            case 2:
               ((TextView) findViewById(R.id.day2)).setText(controller.getDateText(i));
               ((LinearLayout) findViewById(R.id.LayoutDay2)).setBackgroundResource(controller.getCellBackground(i));
               break;
            case 3:
               ((TextView) findViewById(R.id.day3)).setText(controller.getDateText(3));
               ((LinearLayout) findViewById(R.id.LayoutDay3)).setBackgroundResource(controller.getCellBackground(i));
               break;
            case 4:
               ((TextView) findViewById(R.id.day4)).setText(controller.getDateText(i));
               ((LinearLayout) findViewById(R.id.LayoutDay4)).setBackgroundResource(controller.getCellBackground(i));
               break;
            case 5:
               ((TextView) findViewById(R.id.day5)).setText(controller.getDateText(i));
               ((LinearLayout) findViewById(R.id.LayoutDay5)).setBackgroundResource(controller.getCellBackground(i));
               break;
            case 6:
               ((TextView) findViewById(R.id.day6)).setText(controller.getDateText(i));
               ((LinearLayout) findViewById(R.id.LayoutDay6)).setBackgroundResource(controller.getCellBackground(i));
               break;
            default:
               break;
         }
      }
   }

   @Override
   protected void onResume() {
      // Rebuilding on every resume shows changes made in the edit screen when the user comes back.
      refreshWeekView();
      super.onResume();
   }

   /********************************************************************************************
    * onClick(View)
    */
   @Override
   public void onClick(final View view) {
      // A short tap goes down the same path as a long press: registering and opening the menu runs
      // onCreateContextMenu right away; long click is turned off so the menu is not opened a
      // second time.
      registerForContextMenu(view);
      view.setLongClickable(false);
      openContextMenu(view);            /* dann bei click sofort öffnen */
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The application context serves resources, adapters and toasts; the dialogs are built with
      // the activity itself, since AlertDialog.Builder needs an activity context.
      context = getApplicationContext();

      setContentView(R.layout.leistungserfassung_bas_info);

      // Any setup failure is only logged, and the activity stays open with whatever was wired
      // before the exception.
      try {
         ((TextView) this.findViewById(R.id.MENU_BACK_BUTTON)).setOnClickListener(navigationClickListener);
         ((TextView) this.findViewById(R.id.MENU_KW_PLUS_BUTTON)).setOnClickListener(navigationClickListener);
         ((TextView) this.findViewById(R.id.MENU_KW_MINUS_BUTTON)).setOnClickListener(navigationClickListener);
         expandableListView = (ExpandableListView) findViewById(R.id.LeistungInfoExpandableListView);
         monthLabel = (TextView) findViewById(R.id.label_CalenderMonth);

         Long _startDatum = null;

         // On first start the week comes from the intent's STARTDATUM extra if present; after a
         // restart it comes from the value onSaveInstanceState wrote. With no date the controller
         // uses its own default week.
         if (savedInstanceState == null) {
            /* Activity geht das erste mal auf */
            instanceState = new Bundle();
            getIntent();
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("STARTDATUM"))
               _startDatum = getIntent().getExtras().getLong("STARTDATUM");
         }
         else {
            /* die Activity wurde restartet und wir haben Daten */
            instanceState = savedInstanceState;
            _startDatum = savedInstanceState.getLong("STARTDATUM");
         }
         if (_startDatum != null)
            controller = new BasInfoWeekAdapter(context, this, new Date(_startDatum));
         else
            controller = new BasInfoWeekAdapter(context, this);

         /* EventHandler registrieren */
         ((ImageView) findViewById(R.id.ArrowLeft)).setOnClickListener(navigationClickListener);
         ((ImageView) findViewById(R.id.ArrowRight)).setOnClickListener(navigationClickListener);

         // Long presses on list rows go to onCreateContextMenu.
         registerForContextMenu(expandableListView);
         refreshWeekView();
      }
      catch (Exception e) {
         Log.e("bau-mobil", TAG + e.getMessage());
      }
   }

   /**
    * Adds no items to the menu; the callback only captures the selection and then shows dialog 99
    * in its place.
    */
   @Override
   public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
      try {
         if (v instanceof ExpandableListView) {
            super.onCreateContextMenu(menu, v, menuInfo);
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            // Decodes the packed position; type 0 is a group header row, which updates
            // selectedGroup but returns before any dialog is shown.
            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            /*  wichtige Variablen werden hier befüllt */
            selectedGroup = (TimesheetRecord) groupAdapter.getGroup(groupPosition);
            AppUtils.vibrate2(v.getContext());

            if (type == 0) {
               /* Gruppe gewählt, kein einzelner Datensatz: kein Menü */
                return;
            }
            else {
               /* Menüpunkt wurde auf einem Element ausgeführt - das Child entspricht der
                * Reihenfolge in der Liste */
               Object obj = groupAdapter.getChild(groupPosition, childPosition);
               // The child is expected to be a Cursor on its row, with column 0 as the record id;
               // any other object leaves selectedId at its previous value.
               if (obj != null && obj instanceof android.database.Cursor) {
                  Cursor cursor = (Cursor) obj;
                  selectedId = cursor.getInt(0);
               }
            }
         }
         else if (v instanceof LinearLayout) {
            /* nur aus BAS-Übersicht */
            if (v.getTag() != null) {
               Object obj = v.getTag();
               // Tag layout used here: index 1 is the record id and index 2 the group position in
               // groupAdapter.
               int[] tag = (int[]) obj;
               selectedId = tag[1];
               selectedGroup = (TimesheetRecord) groupAdapter.getGroup(tag[2]);
               /* aktuelle Position */
            }
         }

         // Reached for list children and tagged layouts; any exception above skips the dialog and
         // is only logged.
         showDialog(99);
      }
      catch (Exception e) {
         Log.e("bau-mobil", TAG + "onCreateContextMenu:" + e.getMessage());
      }
      super.onCreateOptionsMenu(menu);
   }

   /**
    * Erzeugt den Dialog mit den Menüpunkten zum gewählten Datensatz (id 99).
    */
   @Override
   protected Dialog onCreateDialog(final int id) {
      // Only id 99 is built here; other ids go to the base class.
      switch (id) {
         case 99:
            try {
               /* Dialogbox mit Menüpunkten erzeugen */
               menuItems.clear();
               // Example: selectedId 7, no locked entries and 3 entries gives Edit, Delete, View
               // and Back; selectedId 0 with entries gives only View and Back; locked entries hide
               // Edit and Delete.
               if (selectedId > 0 && AppState.getDatabase().countLockedEntries(selectedGroup.getId(), selectedId) == 0) {
                  /* Edit ist nur möglich, wenn nicht unterführt. */
                  menuItems.add(new MenuItem2(context.getResources(),
                        R.string.item_bas_edit, R.drawable.menu_green_edit, 2));
                  if (AppState.getDatabase().countEntries(selectedGroup.getId(), selectedId) > 0) {
                     menuItems.add(new MenuItem2(context.getResources(),
                           R.string.item_delete_erfassung, R.drawable.menu_green_delete, 5));
                  }
               }
               if (AppState.getDatabase().countEntries(selectedGroup.getId(), selectedId) > 0) {
                  menuItems.add(new MenuItem2(context.getResources(),
                        R.string.item_bas_view, R.drawable.menu_green_view, 3));
               }
               menuItems.add(new MenuItem2(context.getResources(),
                     R.string.item_back_erfassung, R.drawable.menu_green_back, 1));

               contextMenuAdapter = new MenuItemAdapter(context, menuItems);

               AlertDialog.Builder builder = new AlertDialog.Builder(this);
               builder.setTitle(selectedGroup.toString());
               builder.setAdapter(contextMenuAdapter, contextMenuItemListener);
               builder.setInverseBackgroundForced(true);
               // Cancelling removes the dialog too, so the next opening rebuilds its entries.
               builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(final DialogInterface dialog) {
                     removeDialog(99);
                  }
               });

               alertDialog = builder.create();
               return alertDialog;
            }
            catch (Exception e) {
               Log.e("bau-mobil", TAG + e.getMessage());
            }
            // On failure the code falls through to the base implementation instead of returning a
            // menu.
            break;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog) {
      switch (id) {
         case 99:
            // Refreshes the title in case a cached dialog 99 is shown again for a different group.
            dialog.setTitle(selectedGroup.toString());
            break;
         default:
            super.onPrepareDialog(id, dialog);
            break;
      }
   }

   @Override
   protected void onRestart() {
      super.onRestart();
   }

   @Override
   protected void onSaveInstanceState(final Bundle outState) {
      super.onSaveInstanceState(outState);
      // Written in milliseconds and read back by onCreate as the start date for the rebuilt
      // controller.
      outState.putLong("STARTDATUM", controller.getWeekStart().getTime());
   }

   /**
    * Es gibt ein callback vom Controller auf die View
    */
   @Override
   public void onResult(final Object param) {
      // Callback from the controller after a week change or save; it rebuilds the labels, the list
      // and the day cells.
      refreshWeekView();
   }
}
