package com.lanteza.meter;

/**
 * The store's transaction queue as the purchase manager holds it: the observer that it registers
 * (which handles no transaction of its own) stays with the store until the store is closed.
 */
final class TransactionStore {

    abstract static class Observer {
    }

    private Observer observer;

    void setObserver(Observer observer) {
        this.observer = observer;
    }

    void close() {
        observer = null;
    }
}
