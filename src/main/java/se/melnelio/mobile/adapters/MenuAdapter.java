/*
 * Shows a restaurant menu as an expandable list. Each group is a Category added through
 * addSection, and its children are that category's menu items: either Product rows or Section rows
 * that act as headings. The data maps passed to the constructor go to the superclass, while the
 * counts, groups, children and views overridden here all read from categories. Two child view
 * types keep recycling from mixing product and section rows. getChildView picks the row builder by
 * class, and each builder also checks the tag of the recycled view.
 */
package se.melnelio.mobile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.mikepenz.iconics.view.IconicsTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.melnelio.mobile.R;
import se.melnelio.mobile.factories.ShoppingCartFactory;
import se.melnelio.mobile.objects.Category;
import se.melnelio.mobile.objects.Product;
import se.melnelio.mobile.objects.Section;

public class MenuAdapter extends SimpleExpandableListAdapter {

    private static final int TYPE_SECTION = 0;
    /**
     * Child view types must stay between 0 and getChildTypeCount() - 1, so these two values go
     * with the count of 2 returned below.
     */
    private static final int TYPE_PRODUCT = 1;

    /**
     * Groups appear in the order categories were added.
     */
    private ArrayList<Category> categories = new ArrayList<>();

    public MenuAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom, int[] childTo, LayoutInflater mInflater) {
        // The maps and layouts go only to the superclass. The group and child views are built
        // below from categories instead.
        super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
    }

    public void addSection(Category category) {
        // Appends a group at the end. This method does not notify the list of the change itself.
        categories.add(category);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // A category with no menu items gives a group with no children.
        return categories.get(groupPosition).getMenuItems().size();
    }


    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);

    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition,  int childPosition) {
        Category category = categories.get(groupPosition);
        Object menu_item = category.getMenuItems().get(childPosition);
        // Any child that is not a Product counts as a section row.
        return (menu_item instanceof Product) ? TYPE_PRODUCT : TYPE_SECTION;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Only product rows that can be bought can be clicked; section rows act as headings, and a
        // week-menu product of another day is shown but not buyable.
        return (getChildType(groupPosition, childPosition) == TYPE_PRODUCT)
                && ((Product) getChild(groupPosition, childPosition)).isBuyable();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition)
                .getMenuItems()
                .get(childPosition);
    }

    /**
     * Holds the views of a recycled category row.
     */
    private static class CategoryViewHolder {
        public TextView name;
        public IconicsTextView chevron;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Category category = (Category) getGroup(groupPosition);
        CategoryViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_category, parent, false);

            holder = new CategoryViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.row_category__name);
            holder.chevron = (IconicsTextView) convertView
                    .findViewById(R.id.row_category__chevron);
            convertView.setTag(holder);
        } else {
            holder = (CategoryViewHolder) convertView.getTag();
        }
        holder.name.setText(category.getName());
        // The chevron is an icon-font token: it points down while the group is expanded and right
        // while it is collapsed.
        holder.chevron.setText(isExpanded ? "{faw-chevron-down}" : "{faw-chevron-right}");
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;
        // The child's class decides which builder runs, the same test getChildType uses.
        Object menu_item = getChild(groupPosition, childPosition);

        if (menu_item instanceof Product) {
            view = getProductView(groupPosition, childPosition, isLastChild, convertView, parent);
        } else {
            view = getSectionView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
        return view;
    }

    private static class SectionViewHolder {
        public TextView name;
    }

    private View getSectionView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Children that are not Products are cast to Section here, so menu items must be one of
        // those two classes.
        Section section = (Section) getChild(groupPosition, childPosition);

        SectionViewHolder holder;
        // A recycled view is reused only if its tag is a SectionViewHolder; otherwise a fresh
        // section row is inflated.
        if (convertView == null || !(convertView.getTag() instanceof SectionViewHolder)) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_section, parent, false);
            holder = new SectionViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.row_section__name);
            convertView.setTag(holder);
        } else {
            holder = (SectionViewHolder) convertView.getTag();
        }

        holder.name.setText(section.getName());
        return convertView;
    }

    private static class ProductViewHolder {
        public TextView name;
        public TextView description;
        public TextView price;
        public ImageView image;
        public IconicsTextView chevron;
    }

    private View getProductView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Product product = (Product) getChild(groupPosition, childPosition);
        ProductViewHolder holder;
        // A view whose tag is not a ProductViewHolder is replaced, just as section rows are
        // checked above.
        if (convertView == null || !(convertView.getTag() instanceof ProductViewHolder)) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_product, parent, false);
            holder = new ProductViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.row_product__name);
            holder.description = (TextView) convertView
                    .findViewById(R.id.row_product__description);
            holder.image = (ImageView) convertView
                    .findViewById(R.id.row_product__image);
            holder.price = (TextView) convertView
                    .findViewById(R.id.row_product__price);
            holder.chevron = (IconicsTextView) convertView
                    .findViewById(R.id.row_product__chevron);
            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }

        holder.name.setText(product.getName());
        holder.description.setText(product.getDescription());
        holder.price.setText(product.getPrice() + " kr");
        // The chevron shows only when the current restaurant takes orders and the product is
        // buyable. INVISIBLE keeps its space, so texts line up across rows.
        holder.chevron.setVisibility(ShoppingCartFactory.getCurrentRestaurant().hasOrdering()
                && product.isBuyable() == true ? View.VISIBLE : View.INVISIBLE);
        // An empty image name hides the image entirely (GONE). Otherwise Ion loads the file found
        // by appending the name to a fixed base address.
        if (product.getImage().length() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            Ion.with(holder.image)
                    .load("https://cdn.example/public/common/www-public/product/" + product.getImage());
        } else {
            holder.image.setVisibility(View.GONE);
        }
        return convertView;
    }
}
