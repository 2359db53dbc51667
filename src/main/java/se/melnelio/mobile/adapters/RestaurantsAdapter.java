/*
 * Binds each restaurant to a list row by reusing recycled rows through a ViewHolder kept in the
 * row's tag. Each row is then filled with the name, service icons, open state, a faded look when
 * closed, an optional distance and an image loaded by Ion. The distance line depends on
 * currentLocation, which setLocation updates before forcing every visible row to redraw.
 * humanDistance turns the metre value from Location.distanceTo into the short label that is shown.
 */
package se.melnelio.mobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsTextView;

import se.melnelio.mobile.R;
import se.melnelio.mobile.objects.Restaurant;

public class RestaurantsAdapter extends ArrayAdapter<Restaurant> {
	/**
	 * Null until setLocation is called; while it is null, every row hides its distance label.
	 */
	private Location currentLocation;

	/**
	 * Caches a row's child views so that findViewById runs only when a row is first inflated, not
	 * on each rebind.
	 */
	public static class ViewHolder {
		public TextView name;
		public IconicsTextView short_description;
		public TextView open_state;
		public TextView open_value;
		public ImageView image;
		public View image_fade;
		public IconicsTextView chevron;
		public TextView distance;
	}

	/**
	 * getView inflates its own row layout, so the resource id passed here is not used for the rows
	 * it draws.
	 */
	public RestaurantsAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Restaurant restaurant = getItem(position);

		final ViewHolder holder;
		// A null convertView means no recycled row is available, so one is inflated and given a
		// new holder. A recycled row already carries its holder in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_restaurant, parent, false);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.row_restaurant__name);
			holder.short_description = (IconicsTextView) convertView.findViewById(R.id.row_restaurant__short_description);
			holder.open_state = (TextView) convertView.findViewById(R.id.row_restaurant__open_state);
			holder.open_value = (TextView) convertView.findViewById(R.id.row_restaurant__open_value);
			holder.image = (ImageView) convertView.findViewById(R.id.row_restaurant__image);
			holder.image_fade = convertView.findViewById(R.id.row_restaurant__image_fade);
			holder.chevron = (IconicsTextView) convertView.findViewById(R.id.row_restaurant__chevron);
			holder.distance = (TextView) convertView.findViewById(R.id.row_restaurant__distance);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(restaurant.getName());

		// Short description
		String short_description = "";
		// The parts use icon tokens in braces that IconicsTextView draws as icons. The second and
		// third parts begin with a space, so without take-away the text starts with one. With none
		// of the three services, the text is empty.
		if (restaurant.hasTakeAway()) {
			short_description += "{gmd-directions-run} Avhämtning";
		}
		if (restaurant.hasCarDelivery()) {
			short_description += " {faw-car} Utkörning";
		}
		if (restaurant.hasDelivery()) {
			short_description += " {faw-user} Levernas";
		}
		holder.short_description.setText(short_description);

		// Open/Closed status
		Restaurant.OpenState open_state = restaurant.getOpenHours();

		// Each case sets both labels, because a recycled row still shows the previous restaurant's
		// text and colour. Only CLOSED clears the time value; every other state shows the time in
		// brackets.
		switch (open_state.state) {
			case OPEN:
				holder.open_state.setText("Öppet");
				holder.open_state.setTextColor(parent.getResources().getColor(R.color.bbutton_success));
				holder.open_value.setText("(" + open_state.getTime() + ")");
				break;

			case CLOSED:
				holder.open_state.setText("Stängt");
				holder.open_state.setTextColor(parent.getResources().getColor(R.color.bbutton_danger));
				holder.open_value.setText("");
				break;

			case CLOSED_FOR_TODAY:
				holder.open_state.setText("Stängt");
				holder.open_state.setTextColor(parent.getResources().getColor(R.color.bbutton_danger));
				holder.open_value.setText("(" + open_state.getTime() + ")");
				break;

			case OPEN_SOON:
				holder.open_state.setText("Öppnar snart");
				holder.open_state.setTextColor(parent.getResources().getColor(R.color.bbutton_warning));
				holder.open_value.setText("(" + open_state.getTime() + ")");
				break;

			case CLOSING_SOON:
				holder.open_state.setText("Stänger snart");
				holder.open_state.setTextColor(parent.getResources().getColor(R.color.bbutton_warning));
				holder.open_value.setText("(" + open_state.getTime() + ")");
				break;
		}

		// Disabled or not?
		holder.name.setEnabled(restaurant.isOpen());
		// A closed restaurant gets the fade overlay and a fixed opaque grey chevron. An open one
		// hides the overlay and uses the pressed warning colour.
		holder.image_fade.setVisibility(restaurant.isOpen() ? View.GONE : View.VISIBLE);
		holder.chevron.setTextColor(restaurant.isOpen() ? holder.chevron.getContext().getResources().getColor(R.color.bbutton_warning_pressed) : Color.argb(255, 238, 238, 238));

		// Distance to current position
		if (currentLocation != null) {
			// distanceTo returns metres, which humanDistance formats into the label.
			float distance = restaurant.getLocation().distanceTo(currentLocation);
			holder.distance.setText(humanDistance(distance));
			holder.distance.setVisibility(View.VISIBLE);
			holder.distance.setCompoundDrawables(new IconicsDrawable(parent.getContext(), FontAwesome.Icon.faw_map_marker).color(parent.getContext().getResources().getColor(R.color.secondary_text_default_material_light)).sizeDp(10), null, null, null);
		}
		else {
			// GONE also removes the label's space, so rows leave no gap when no location is known.
			holder.distance.setVisibility(View.GONE);
		}

		// Image
		Ion.with(holder.image).load("https://cdn.example/public/common/www-public/store/" + restaurant.getImage());

		return convertView;
	}

	/**
	 * Over 1000 m the label is kilometres with one decimal: 1234 m gives Math.round(12.34) = 12,
	 * then 12 / 10.0 = 1.2 km. Shorter distances fall into buckets of < 200, < 500 and < 700 m,
	 * and 700 to 1000 m inclusive gives < 1 km. For example, 650 m gives < 700 m.
	 */
	private String humanDistance(float meter) {
		return meter > 1000 ? (Math.round(meter/100) / 10.0F) + " km" : (meter < 200 ? "< 200 m" : (meter < 500 ? "< 500 m" : (meter < 700 ? "< 700 m" : "< 1 km")));
	}

	public void setLocation(Location loc) {
		this.currentLocation = loc;
		// Redraws all rows, so the new location shows in every visible distance label.
		this.notifyDataSetChanged();
	}
}
