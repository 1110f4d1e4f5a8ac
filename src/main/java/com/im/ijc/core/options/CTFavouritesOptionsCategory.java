/*
 * Registers the favourites page in the options dialog. It supplies an icon from a classpath image
 * and a localized name and title from the bundle. Each call to create returns a new
 * CTFavouritesPanelController.
 */
package com.im.ijc.core.options;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.spi.options.OptionsCategory;
import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

public final class CTFavouritesOptionsCategory extends OptionsCategory {

    @Override
    public Icon getIcon() {
        // The image is loaded and wrapped in a new ImageIcon on each call.
        return new ImageIcon( ImageUtilities.loadImage( "com/im/ijc/core/resources/chemtermsFavourites.png"));
    }

    public @Override String getCategoryName() {
        return NbBundle.getMessage(CTFavouritesOptionsCategory.class, "OptionsCategory_Name_CTFavourite"); //NOI18N
    }

    public @Override String getTitle() {
        return NbBundle.getMessage(CTFavouritesOptionsCategory.class, "OptionsCategory_Title_CTFavourite"); //NOI18N
    }

    public @Override OptionsPanelController create() {
        return new CTFavouritesPanelController();
    }
    
    
}
