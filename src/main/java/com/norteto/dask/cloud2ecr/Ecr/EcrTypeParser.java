/*
 * Converts between EcrType constants and the device labels used to display and store the chosen
 * connection type. The two methods hold the same eighteen label–constant pairs, so a label from
 * ecrTypeToString passed to ecrStringToEcrType returns the same constant. Adding or renaming a
 * device needs an edit in both switches to keep that round trip working.
 */
package com.norteto.dask.cloud2ecr.Ecr;

public class EcrTypeParser {
    /**
     * Returns the display label for a constant; a null argument throws NullPointerException,
     * because a Java switch on an enum must read the constant's ordinal.
     */
    public static String ecrTypeToString(EcrType ecrType) {
        switch(ecrType) {
            case ProviderParochos:
                return "Πάροχος (Parochos)";
            case Provider:
                return "Πάροχος (Epsilon net)";
            case Rbs101FMS:
                return "ΦΗΜΑΣ RBS 101 (Λιανικής)";
            case SBZProvider:
                return "Πάροχος (SBZ)";
            case DitronEcrProtocol:
                return "Ταμειακή μηχανή Sarema";
            case XmlBridge:
                return "Xml γέφυρα με εμπορικό";
            case EcrRbs:
                return "Ταμειακή μηχανή RBS";
            case EcrRbsUdp:
                return "Ταμειακή μηχανή RBS UDP";
            case EcrRbsRestaurant:
                return "Ταμειακή μηχανή RBS (Εστιατορίου)";
            case RBSSignBox:
                return "Φορολογικός RBS 101 Net SD (Τύπου Α)";
            case RBSSignBoxB:
                return "Φορολογικός RBS 101 Net SD (Τύπου Β)";
            case Novitus:
                return "Ταμειακή μηχανή Novitus";
            case NovitusRestaurant:
                return "Ταμειακή μηχανή Novitus (Εστιατορίου)";
            case RBSFile:
                return "Ταμειακή μηχανή RBS (Μέσω capdriver από υπολογιστή)";
            case WindowsDriverB:
                return "Φορολογικός MAT (Τύπου Β - Μέσω driver από υπολογιστή)";
            case Client:
                return "Proxy client (Μέσω Hiopos)";
            case NoDevice:
                return "Χωρίς σύνδεση";
            case NoDeviceNoPrint:
                return "Χωρίς σύνδεση, χωρίς εκτύπωση";
            // Reached for any EcrType constant not listed above, so callers must handle a null
            // label.
            default:
                return null;
        }
    }

    /**
     * Matching is exact String equality, so a label that differs in case, spacing or punctuation
     * does not match; a null name throws NullPointerException from the String switch.
     */
    public static EcrType ecrStringToEcrType(String ecrName) {
        switch (ecrName) {
            case "Πάροχος (Parochos)":
                return EcrType.ProviderParochos;
            case "Πάροχος (Epsilon net)":
                return EcrType.Provider;
            case "ΦΗΜΑΣ RBS 101 (Λιανικής)":
                return EcrType.Rbs101FMS;
            case "Πάροχος (SBZ)":
                return EcrType.SBZProvider;
            case "Ταμειακή μηχανή Sarema":
                return EcrType.DitronEcrProtocol;
            case "Xml γέφυρα με εμπορικό":
                return EcrType.XmlBridge;
            case "Ταμειακή μηχανή RBS":
                return EcrType.EcrRbs;
            case "Ταμειακή μηχανή RBS UDP":
                return EcrType.EcrRbsUdp;
            case "Ταμειακή μηχανή RBS (Εστιατορίου)":
                return EcrType.EcrRbsRestaurant;
            case "Φορολογικός RBS 101 Net SD (Τύπου Α)":
                return EcrType.RBSSignBox;
            case "Φορολογικός RBS 101 Net SD (Τύπου Β)":
                return EcrType.RBSSignBoxB;
            case "Ταμειακή μηχανή Novitus":
                return EcrType.Novitus;
            case "Ταμειακή μηχανή Novitus (Εστιατορίου)":
                return EcrType.NovitusRestaurant;
            case "Ταμειακή μηχανή RBS (Μέσω capdriver από υπολογιστή)":
                return EcrType.RBSFile;
            case "Φορολογικός MAT (Τύπου Β - Μέσω driver από υπολογιστή)":
                return EcrType.WindowsDriverB;
            case "Proxy client (Μέσω Hiopos)":
                return EcrType.Client;
            case "Χωρίς σύνδεση":
                return EcrType.NoDevice;
            case "Χωρίς σύνδεση, χωρίς εκτύπωση":
                return EcrType.NoDeviceNoPrint;
            // An unknown label gives null rather than a default type, so a stored label that is
            // renamed in ecrTypeToString stops resolving here unless this case is renamed too.
            default:
                return null;
        }
    }
}
