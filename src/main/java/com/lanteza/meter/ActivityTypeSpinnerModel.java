package com.lanteza.meter;

// Index/string model over the note types.
final class ActivityTypeSpinnerModel extends IndexedStringValue {
    // Get minimum index.
    @Override
    int getMinIndex() {
        // The range runs from the first to the last mode code. stringAt maps each index back
        // through fromCode.
        return NoteType.getFirstMode().getCode();
    }

    // Get default index.
    @Override
    int getDefaultIndex() {
        return NoteType.NotesNone.getCode();
    }

    // Get maximum index.
    @Override
    int getMaxIndex() {
        return NoteType.getLastMode().getCode();
    }

    // Get note string.
    @Override
    String stringAt(int index) {
        return UserActivity.getNotes(NoteType.fromCode(index));
    }
}
