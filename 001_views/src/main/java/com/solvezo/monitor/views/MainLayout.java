package com.solvezo.monitor.views;

import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.icon.SvgIcon;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.Layout;
import com.vaadin.flow.server.menu.MenuConfiguration;

/**
 * The frame around every view: a drawer with one menu item for each @Menu view, in @Menu order.
 */
@Layout
@StyleSheet("context://styles/views.css")
public class MainLayout extends AppLayout {

    public MainLayout() {
        SideNav nav = new SideNav();
        MenuConfiguration.getMenuEntries().forEach(entry ->
                nav.addItem(new SideNavItem(entry.title(), entry.path(), new SvgIcon(entry.icon()))));
        addToNavbar(new DrawerToggle());
        addToDrawer(nav);
    }
}
