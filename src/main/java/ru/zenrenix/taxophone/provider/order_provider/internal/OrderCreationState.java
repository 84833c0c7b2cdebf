/*
 * Holds the editable state of an order being created: tariff, comment, estimated time, stops,
 * source and destination addresses, client name, requirements, a crew, the server's creation
 * response, and flags for validity, confirmation, cancelability, completion and loading. Callers
 * fill it through setters and read it back through getters. isBlank reports whether the tracked
 * fields still hold their defaults. The is...Error methods classify the stored response by its
 * errorSource.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.Date;
import java.util.List;

import app.address3.AddressBeforeCreating;

import crew.Crew;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderCreationState {
  private String tariffName;
  private String comment;
  /**
   * Zero is treated as unset by isBlank, so a real estimate of 0 still leaves the state looking
   * blank.
   */
  private int estimatedTime;


  private List<AddressBeforeCreating> stops;

  private String destinationAddress;
  private String sourceAddress;
  private String clientName;
  private List<Requirement> requirements;

  private Crew trip;
  /**
   * The server reply to the creation request. Every is...Error method reads its errorSource, and
   * all of them return false while this is null.
   */
  private OrderForCreatingResponse.Data responseData;

  /**
   * valid is changed only through setValid and is not one of the flags isBlank checks.
   */
  private boolean valid;
  private boolean confirmed;
  private boolean cancelable;
  private boolean finished;
  private boolean loading;

  /**
   * Starts as the construction time, and the setter never stores null, so getCreatedAt always
   * returns a date.
   */
  private Date createdAt = new Date();

  /**
   * Passing null resets the timestamp to the current moment instead of clearing it, which keeps
   * createdAt non-null.
   */
  public void setCreatedAt(Date createdAt) {
    if (createdAt == null) {
      this.createdAt = new Date();
    } else {
      this.createdAt = createdAt;
    }
  }

  public void setResponseData(OrderForCreatingResponse.Data responseData) {
    this.responseData = responseData;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public void setSourceAddress(String sourceAddress) {
    this.sourceAddress = sourceAddress;
  }

  public void setRequirements(List<Requirement> requirements) {
    this.requirements = requirements;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setTrip(Crew trip) {
    this.trip = trip;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void setConfirmed(boolean confirmed) {
    this.confirmed = confirmed;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  private String note;

  public List<AddressBeforeCreating> getStops() {
    return stops;
  }

  public String getTariffName() {
    return tariffName;
  }

  public String getDestinationAddress() {
    return destinationAddress;
  }

  public int getEstimatedTime() {
    return estimatedTime;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getClientName() {
    return clientName;
  }

  public String getSourceAddress() {
    return sourceAddress;
  }

  public List<Requirement> getRequirements() {
    return requirements;
  }

  public Crew getTrip() {
    return trip;
  }

  public String getComment() {
    return comment;
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * True only when every listed field still has its default: null references, zero estimated time,
   * and confirmed, cancelable, loading and finished all false. note, trip, valid and createdAt are
   * not checked, so setting only those keeps the state blank. For example, a fresh instance is
   * blank, but after setEstimatedTime(5) it is not.
   */
  public boolean isBlank() {
    return tariffName == null &&
            comment == null &&
            estimatedTime == 0 &&
            stops == null &&
            destinationAddress == null &&
            sourceAddress == null &&
            clientName == null &&
            requirements == null &&
            responseData == null &&
            !confirmed &&
            !cancelable &&
            !loading &&
            !finished;
  }

  public boolean isLoading() {
    return loading;
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public boolean isCancelable() {
    return cancelable;
  }

  public boolean isFinished() {
    return finished;
  }

  /**
   * Each of these six predicates compares the single errorSource field of the stored response data
   * with one ErrorSource constant. With no response data stored, all of them return false.
   */
  public boolean isAttributesError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
  }

  public boolean isClientError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
  }

  public boolean isCrewGroupError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
  }

  public boolean isDestinationAddressError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
  }

  public boolean isSourceAddressError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
  }

  public boolean isSourceTimeError() {
    return responseData != null && responseData.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
  }

  public void setStops(List<AddressBeforeCreating> stops) {
    this.stops = stops;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public void setDestinationAddress(String destinationAddress) {
    this.destinationAddress = destinationAddress;
  }

  public void setEstimatedTime(int estimatedTime) {
    this.estimatedTime = estimatedTime;
  }
}
