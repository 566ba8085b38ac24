// Stand-in for dev.emi.emi.api.widget.WidgetHolder: only what the mod calls.
package dev.emi.emi.api.widget;

public interface WidgetHolder {
}
