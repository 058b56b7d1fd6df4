/*
 * Stand-in for the uni-app host's container of a component on the page.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
