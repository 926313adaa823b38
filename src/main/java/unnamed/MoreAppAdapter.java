/*
 * Binds more-app items to cells inflated from item_more_app. Each bind sets the name, starts a
 * background thread that downloads and decodes the icon, and posts the bitmap back to the cell's
 * view. The URL stored as the view's tag ties a finished download to the cell that asked for it,
 * so a late result for a recycled cell is dropped. A tap opens the item's link with a VIEW intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvolin.deletephoto.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Shows more-app items as cells with a name and an icon loaded from its URL; a tap opens the link.
 */
public class MoreAppAdapter extends RecyclerView.Adapter<MoreAppAdapter.Holder> {

    private final ArrayList<MoreAppItem> items;
    private final Context context;

    public MoreAppAdapter(ArrayList<MoreAppItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_more_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final MoreAppItem item = items.get(position);
        holder.name.setText(item.getName());
        final ImageView icon = holder.icon;
        final String url = item.getIcon();
        // The grey background stays as the placeholder until, or unless, the icon loads.
        icon.setImageDrawable(null);
        icon.setTag(url);
        // Each bind starts a new thread and nothing is cached, so rebinding a cell downloads its
        // icon again.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    // decodeStream returns null for data that isn't an image, which the posted
                    // check skips; network errors land in the catch and leave the placeholder.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    icon.post(new Runnable() {
                        @Override
                        public void run() {
                            // A recycled cell may show another item by now.
                            if (bitmap != null && url.equals(icon.getTag())) {
                                icon.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                    AppLogger.INSTANCE.error("MoreAppAdapter", "Icon not loaded: " + url);
                }
            }
        }).start();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
        }
    }
}
