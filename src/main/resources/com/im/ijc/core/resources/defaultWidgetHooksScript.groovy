// Widget hooks script.
//
// Hooks for the events of the widgets of this form. Each hook is called with
// a map of event properties; returning true means the hook has handled the
// event. No hook is defined by default, so every widget keeps its standard
// behaviour.
//
// someEvent = { event ->
//     false
// }
