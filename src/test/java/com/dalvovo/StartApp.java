package com.dalvovo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.entities.Category;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): starts the stand-in server, launches
 * MainActivity under Robolectric as the launcher does, prints what the first screen shows and
 * saves a screenshot to target/start-screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        System.out.println("Server: " + server.url());
        System.out.println("Categories:");
        for (Category category : DalvoVo.getSession().publisher.categories) {
            System.out.println("  " + category.name + " (" + AppConstants.sourceLabels[category.type] + ")");
        }
        System.out.println("Feeds on screen:");
        RecyclerView list = feedList(homeFragment());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.feedTitle);
            if (title != null) {
                System.out.println("  " + title.getText());
            }
        }
        // Lets the row images arrive before the screenshot.
        long until = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > until);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }
}
