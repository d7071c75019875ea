package com.lanteza.meter;

/**
 * What an export file holds: a run, or the raw location samples of a run.
 */
enum ExportKind {
    Run,
    Locations
}
