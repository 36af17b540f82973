/*
 * Wraps a Context with its own Resources, theme and LayoutInflater. getResources builds one
 * Resources object and caches it, from configuration when that field is set, else from the base
 * context. getTheme builds the theme on first use by copying the base context's theme and applying
 * themeResId on top. setTheme applies a changed id to that same theme object.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

public class ThemedContextWrapper extends ContextWrapper {

    public Configuration configuration;
    public LayoutInflater inflater;
    public Resources.Theme theme;
    public int themeResId;
    public Resources resources;

    public ThemedContextWrapper() {
        super(null);
    }

    public ThemedContextWrapper(Context base, int themeRes) {
        super(base);
        this.themeResId = themeRes;
    }

    public ThemedContextWrapper(Context context, Resources.Theme theme) {
        super(context);
        this.theme = theme;
    }

    public final Resources createResources() {

        // configuration must be set before the first call, because the result is cached and later
        // changes are ignored.
        if (resources == null) resources = configuration == null ? super.getResources() : createConfigurationContext(configuration).getResources();

        return resources;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public int getThemeResId() {
        return themeResId;
    }

    public final void ensureTheme() {
        boolean first = this.theme == null;
        if (first) {
            this.theme = getResources().newTheme();
            Resources.Theme theme = getBaseContext().getTheme();
            if (theme != null) this.theme.setTo(theme);
        }
        applyThemeStyle(this.theme, themeResId, first);
    }

    public void applyThemeStyle(Resources.Theme theme, int themeResId, boolean first) {
        // With force true, the style overrides attributes already present. Repeated setTheme calls
        // stack styles on one theme instead of rebuilding it.
        theme.applyStyle(themeResId, true);
    }

    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public Resources getResources() {
        return this.createResources();
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (this.inflater == null) {
                // Cloning in this context makes inflated views resolve attributes through this
                // wrapper's theme. The clone is made once and reused.
                this.inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return this.inflater;
        }

        return getBaseContext().getSystemService(name);
    }

    @Override
    public Resources.Theme getTheme() {
        // A theme given to the constructor is returned as it is, without themeResId being applied.
        if (this.theme != null) return this.theme;
        // With no id set, Theme_AppCompat_Light is the default.
        if (themeResId == 0) themeResId = androidx.appcompat.R.style.Theme_AppCompat_Light;
        this.ensureTheme();
        return this.theme;
    }

    @Override
    public void setTheme(int resId) {
        if (this.themeResId != resId) {
            this.themeResId = resId;
            this.ensureTheme();
        }
    }
}
