package androidx.databinding;

/**
 * Stands for the interface the data binding compiler generates for this app. The app's binding
 * adapters are all static, so it declares no getters.
 */
public interface DataBindingComponent {
}
