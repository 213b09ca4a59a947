package com.norteto.dask.cloud2ecr.core.model;

public enum OperationStatus {
  SUCCESS,   // Επιτυχία
  FAILED,    // Αποτυχημένο validation ή runtime error
  PARTIAL,   // Ενδεχομένώς Παρουσιάστηκαν Σφάλματα σε κάποια στάδια
  CANCELLED  // Η διαδικασία ακυρώθηκε
}
