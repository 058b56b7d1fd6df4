/*
 * Stand-in for the uni-app host's component base class, which no registry serves: what the
 * plug-in calls, and the calls that the host makes on a component (its view, its page attributes
 * and the activity's lifecycle).
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class UniComponent<T extends View> {
    protected UniSDKInstance mUniSDKInstance;
    private T mHost;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData componentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /**
     * Called by the host once the component is constructed.
     */
    public T createView() {
        mHost = initComponentHostView(mUniSDKInstance.getContext());
        return mHost;
    }

    public T getHostView() {
        return mHost;
    }

    /**
     * Hands a page attribute to the setter that is annotated with its name.
     */
    public void updateProperty(String name, Object value) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(this, value);
                return;
            }
        }
        // An attribute with no annotated setter throws here, whereas the uni-app host passes it
        // over without failing.
        throw new NoSuchMethodException(name);
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mUniSDKInstance.fireEvent(type, params);
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
