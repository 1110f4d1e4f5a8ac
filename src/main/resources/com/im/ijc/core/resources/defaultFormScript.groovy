// Form script.
//
// Event hooks of this form. Each hook is called with a map of event
// properties; returning true means the hook has handled the event and the
// standard action is skipped. All hooks are commented out, so the form
// keeps its standard behaviour.
//
// Events and their properties:
//   beforeDelete        form, vertexState, ids, nextId (when known)
//   beforeInsertWindow  form, vertexState
//   beforeInsert        form, vertexState, values
//   afterInsert         form, vertexState, insertedId, values
//
// beforeDelete = { event ->
//     false
// }
//
// afterInsert = { event ->
//     false
// }
