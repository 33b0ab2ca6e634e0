/*
 * Supplies the two pages of a device details ViewPager2: position 0 builds a
 * GeneralDetailsFragment and passes it the host activity, position 1 builds a DriverPhotoFragment.
 * The constructor looks up the save and edit buttons in the host activity's layout, so that layout
 * must already be set when the adapter is created.
 */
package app.devicedetails;

import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import de.bravonor.baumobil.R;
import de.bravonor.geraetemenue.geraetedetails.GeraeteMerkmale;

public class DetailsPagerAdapter extends FragmentStateAdapter {

    private static final String logTag = GeraeteMerkmale.class.getSimpleName() + ",";
    private FragmentActivity host;

    private TextView saveButton = null;
    private TextView editButton = null;

    public DetailsPagerAdapter(FragmentActivity host) {
        super(host);
        // findViewById searches the activity's current content view and gives null for an id not
        // found there.
        saveButton = host.findViewById(R.id.MENU_SAVE_BUTTON);
        editButton = host.findViewById(R.id.MENU_EDIT_BUTTON);
        this.host = host;
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment = null;
        try {
            switch (position) {
                case 0:
                    GeneralDetailsFragment gdF = new GeneralDetailsFragment();
                    fragment = gdF;
                    gdF.attachHost(host);
                    break;

                case 1:
                    fragment = new DriverPhotoFragment();
                    break;
            }
        } catch (Exception ex){
            Log.e("bau-mobil", logTag + ex.getMessage());
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        // Fixed at two, matching the two positions handled in createFragment.
        return 2;
    }

}
