/*
 * Supplies one AvatarFragment per avatar name to a pager, all drawn in a shared color. setColor
 * changes that color and triggers a refresh, during which getItemPosition pushes the new color to
 * each existing page.
 */
package app.model;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PersonPagerAdapter extends FragmentPagerAdapter {
    String[] avatarNames;
    private int color;
    private final String fragmentTag = "create_person_AvaAdapt";

    public PersonPagerAdapter(FragmentManager fm, String[] avatarNames, int color) {
        super(fm);
        this.avatarNames = avatarNames;
        this.color = color;
    }

    public void setColor(int color) {
        this.color = color;
        // Makes the pager call getItemPosition for its current pages, which is how existing
        // fragments receive the new color.
        notifyDataSetChanged();
    }
    // number of pages to display
    @Override
    public int getCount() {
        return avatarNames.length;
    }

    // create the page for the given position
    @Override
    public Fragment getItem(int position) {
        return AvatarFragment.newInstance(position, avatarNames[position], color);
    }


    @Override
    public int getItemPosition(Object object) {
        if (object instanceof IntCallback) {
            ((IntCallback)object).onResult(color);
        }
        return super.getItemPosition(object);
    }
}
