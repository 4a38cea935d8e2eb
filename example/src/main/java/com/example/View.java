package com.example;

public class View extends Div {

    private DomListenerRegistration registration;

    public View() {
        // Flagged: JavaScript, event data and a filter passed as strings.
        getElement().executeJs("alert(1)");
        JsFunction.of("return 42");
        LitRenderer.of(TEMPLATE);
        getElement().addEventListener("click", event -> { })
                .addEventData("event.clientX");
        registration.setFilter("event.key === 'Enter'");

        // Allowed: a class literal, declared event data, a null filter and a call that is no
        // listener registration.
        getElement().executeJs(Greeting.class);
        DomEventData x = DomEventData.clientX();
        getElement().addEventListener("click", event -> { }).addEventData(x);
        registration.setFilter(null);
        grid.setFilter("name");
    }

    private static final String TEMPLATE = "<b>${item.name}</b>";
}
