package app.model;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout parameters for views built in code (dialog layouts).
 */
public class LayoutHelper {

    /**
     * Width and height of a view.
     */
    public enum LayoutSize {
        WidthFill_HeightFill(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        WidthWrap_HeightFill(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        private final int width;
        private final int height;

        LayoutSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Gives the view this width and height, keeping the rest of its layout parameters.
         * @param view the view
         */
        public void apply(View view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // A view not yet added to a parent has no layout parameters; then plain ones are
            // created.
            if (params == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            } else {
                params.width = width;
                params.height = height;
                // Setting the parameters again makes the view request a new layout; changing the
                // fields alone would not.
                view.setLayoutParams(params);
            }
        }
    }
}
