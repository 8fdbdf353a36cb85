package androidx.databinding;

import android.view.View;

import com.quabero.androidclient.R;

import app.ui.binding.PeoplePickerPersonBindingImpl;
import app.ui.binding.PoliciesPickerPolicyBindingImpl;

/**
 * Stands for the mapper the data binding compiler generates for this app (DataBindingUtil creates
 * it by this name): it maps the app's two bound layouts to their binding classes by the root tag
 * "layout/NAME_0".
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        Object tag = view.getTag();
        if (layoutId == R.layout.item_people_picker_person) {
            if ("layout/item_people_picker_person_0".equals(tag)) {
                return new PeoplePickerPersonBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for item_people_picker_person is invalid. Received: " + tag);
        }
        if (layoutId == R.layout.item_policies_picker_policy) {
            if ("layout/item_policies_picker_policy_0".equals(tag)) {
                return new PoliciesPickerPolicyBindingImpl(component, view);
            }
            throw new IllegalArgumentException("The tag for item_policies_picker_policy is invalid. Received: " + tag);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/item_people_picker_person_0".equals(tag)) {
            return R.layout.item_people_picker_person;
        }
        if ("layout/item_policies_picker_policy_0".equals(tag)) {
            return R.layout.item_policies_picker_policy;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return localId == 1 ? "model" : null;
    }
}
